/*
 * Extends the Swing ImageIcon so that two icons compare by the first attribute both of them carry,
 * checked in the order data, image, location, name. Without one, it falls back to the identity
 * equality ImageIcon inherits from Object. Of these attributes, the constructors set only the
 * location, through the URL constructor.
 */
package de.dalrero.javagui.gui;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Image icon that compares by its data, image, location or name.
 */
public final class CachedImageIcon extends ImageIcon {
	
	private String name;
	/**
	 * Set only by the URL constructor. It stays null for icons made with the no-argument
	 * constructor.
	 */
	private URL location;
	private Image image;
	private byte[] data;
    
	public CachedImageIcon() {
		super();
	}
	
	public CachedImageIcon(URL location) {
		super(location);
		this.location = location;
	}
	
	/**
	 * Replaces obj with the matching attribute of the other icon, then falls through to the type
	 * checks below. An icon can therefore also be compared directly against a bare Image, URL or
	 * String.
	 */
	@Override
	public final boolean equals(Object obj) {
		//first check type
		if (obj instanceof CachedImageIcon) {
			//check local equality
			CachedImageIcon icon = (CachedImageIcon)obj;
			
			if ((icon.data != null) && (data != null)) {
				obj = icon.data;
			}
			else if ((icon.image != null) && (image != null)) {
				obj = icon.image;
			}
			else if ((icon.location != null) && (location != null)) {
				obj = icon.location;
			}
			else if ((icon.name != null) && (name != null)) {
				obj = icon.name;
			}
			else return super.equals(obj);
		}
		if ((obj instanceof Byte[]) && (data != null)) return data.equals(obj);
		if ((obj instanceof Image) && (image != null)) return image.equals(obj);
		// Two icons built from the same URL reach here with obj being the other icon's location,
		// so they are equal exactly when URL.equals holds for the two locations.
		if ((obj instanceof URL) && (location != null)) return location.equals(obj);
		if ((obj instanceof String) && (name != null)) return name.equals(obj);
		return super.equals(obj);
	}
}
