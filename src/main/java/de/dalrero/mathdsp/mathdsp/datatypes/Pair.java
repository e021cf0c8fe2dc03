/*
 * Holds two values of independent types, with equality and hash code taken from both and null-safe
 * through Objects.
 */
package de.dalrero.mathdsp.mathdsp.datatypes;

import java.util.Objects;

public final class Pair<L, R> {
	private L left;
	private R right;
	
	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
	
	public final L left(){
		return this.left;
	}
	public final R right(){
		return this.right;
	}
	@Override
	public final boolean equals(Object o) {
		// Type arguments are not checked, so pairs of different declared types are equal whenever
		// both components are equal.
		if(o instanceof Pair){
			Pair p= (Pair) o;
			return Objects.equals(left, p.left) && Objects.equals(right, p.right);
		}
		return false;
	}
	@Override
    public final int hashCode() {
        return Objects.hash(left, right);
    }
	
	@Override
	public final String toString(){
		return "Pair{"+
				"left="+this.left+
				", right="+this.right+'}';
	}
}
