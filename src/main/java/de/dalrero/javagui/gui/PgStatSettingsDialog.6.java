package de.dalrero.javagui.gui;

import de.dalrero.javagui.gui.fx.ChGroupPane;
import de.dalrero.javagui.measurement.MainController;
import de.dalrero.mathdsp.hardware.CurrentRangeDevice;
import de.dalrero.mathdsp.hardware.Device;
import de.dalrero.mathdsp.hardware.EpcosDevice;
import de.dalrero.mathdsp.hardware.PGStatDevice;
import de.dalrero.mathdsp.utility.MathDspUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;

/**
 * Settings dialog for a PGStat or Epcos device; validateSettings marks faulty rows in the
 * per-phase tables and in the impedance table through highlightedRowsPerTable and impErrorRows.
 */
public final class PgStatSettingsDialog extends JDialog implements ActionListener, TableModelListener
{
	private int[]                  detailColumns              = { 7, 8, 9, 12, 13, 16 };
	private HashMap<int[], Object> cache                      = new HashMap<int[], Object>();
	private int                    selectedRow                = -1;
	private int                    selectedColumn             = -1;
	private String                 advanceLabel               = ">>";
	private MainController         controller;
	Device device = null;
	private JButton                okButton;
	private JButton[]              phaseButtons;
	private JTable                 impedanceTable;
	private JTable[]               phaseTables;
	private JSpinner[]             executionSpinners;
	private JCheckBox[]            channelCheckBoxes;
	ChGroupPane              chGroupPane = null;
	private DefaultComboBoxModel<Integer> modeModel;
	private Vector<Integer>[] highlightedRowsPerTable;
	private Vector<Integer>   impErrorRows;
	private JLabel            channelSettingsLabel;
	int deviceType = 0;
	int defaultFieldColumns = 20;
	
	/**
	 * Renders an Integer mode value as the event name the device reports for it; the cast means
	 * device must be a PGStatDevice whenever this renderer is used.
	 */
	final class ChannelModeRenderer extends DefaultListCellRenderer
	{
		private PgStatSettingsDialog owner;
		
		private ChannelModeRenderer()
		{
			super();
			owner = PgStatSettingsDialog.this;
		}
		
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index,
		                                                    final boolean isSelected, final boolean cellHasFocus)
		{
			final String s = ((PGStatDevice) owner.device).getEventName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
	
	/**
	 * Renders an Integer gain value through the device's type name; the cast requires device to be
	 * a PGStatDevice.
	 */
	final class ChannelGainRenderer extends DefaultListCellRenderer
	{
		private PgStatSettingsDialog owner;
		
		private ChannelGainRenderer()
		{
			super();
			owner = PgStatSettingsDialog.this;
		}
		
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index,
		                                                    final boolean isSelected, final boolean cellHasFocus)
		{
			final String s = ((PGStatDevice) owner.device).getTypeName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
	
	/**
	 * Renders an Integer offset value through the device's option name; the cast requires device
	 * to be a PGStatDevice.
	 */
	final class ChannelOffsetRenderer extends DefaultListCellRenderer
	{
		private PgStatSettingsDialog owner;
		
		private ChannelOffsetRenderer()
		{
			super();
			owner = PgStatSettingsDialog.this;
		}
		
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index,
		                                                    final boolean isSelected, final boolean cellHasFocus)
		{
			final String s = ((PGStatDevice) owner.device).getOptionName(((Integer) value).intValue());
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
	
	/**
	 * Renders a Boolean flag through the device's state label; the cast requires device to be a
	 * PGStatDevice.
	 */
	final class BoolFlagRenderer extends DefaultListCellRenderer
	{
		private PgStatSettingsDialog owner;
		
		private BoolFlagRenderer()
		{
			super();
			owner = PgStatSettingsDialog.this;
		}
		
		@Override
		public final Component getListCellRendererComponent(final JList list, final Object value, final int index,
		                                                    final boolean isSelected, final boolean cellHasFocus)
		{
			final String s = ((PGStatDevice) owner.device).getStateLabel(((Boolean) value).booleanValue() == true);
			return (JLabel) super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}
	
	/**
	 * Checks the phase tables, the impedance table and the channel selection, marks faulty rows
	 * and optionally reports the problem in a dialog. Returns true if any error was found.
	 */
	private boolean validateSettings(final boolean showDialog)
	{
		// Without the tables and some channel selector there is nothing to check, so the method
		// reports no error.
		if (this.phaseTables != null && this.impedanceTable != null &&
		    (this.chGroupPane != null || this.channelCheckBoxes != null))
		{
			final int rowCountImp = this.impedanceTable.getRowCount();
			boolean error = false;
			boolean notEnoughImpRows = false;
			// Rows collected here are only turned into highlights after all checks are done, so
			// one pass can flag problems in every table at once.
			final Vector[] pgRows = new Vector[this.phaseTables.length];
			final Vector impRows = new Vector();
			final Vector[] pgstatTableIds = new Vector[this.phaseTables.length];
			// Keeps the first phase-table row that references each impedance ID, so a missing ID
			// can later be flagged on that row.
			final HashMap allocationRowImpID = new HashMap();
			int pgTotalRowCount = 0;
			for (int phase = 0; phase < this.phaseTables.length; ++phase)
			{
				pgRows[phase] = new Vector();
				pgstatTableIds[phase] = new Vector();
				final int phaseRepeat = ((Integer) this.executionSpinners[phase].getValue()).intValue();
				// The last row of every phase table is left out of every check; the loops over the
				// impedance table also stop one row early.
				final int rowCountPG = this.phaseTables[phase].getRowCount() - 1;
				// The row count is weighted by the phase's execution repeat, so 3 rows repeated
				// 100 times count as 300 against the 256 limit below.
				pgTotalRowCount += rowCountPG * phaseRepeat;
				for (int i = 0; i < rowCountPG; ++i)
				{
					int impCount;
					// Any exception in this block, whether a failed parse, a failed cast, a null
					// cell or a deliberate throw on a range check, marks row i as faulty and skips
					// the impedance checks for it.
					try
					{
						final int tmpMode = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 0).toString());
						final int tmpGain = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 1).toString());
						final int tmpType = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 2).toString());
						// A mode that the mode combo box does not offer is rejected.
						if (this.modeModel.getIndexOf(Integer.valueOf(tmpMode)) == -1)
						{
							throw new Exception();
						}
						// Type 1 takes a single set value, type 2 at least two, and types 3 and 4
						// six; columns 3 and 4 hold the numbers and their unit.
						if (tmpType == 1)
						{
							final double[] valueAt;
							// The unit letters V and A are removed so that only the SI prefix is
							// left, for example 5.0 with "mV" becomes "5.0m".
							final String tmpString = (valueAt = (double[]) this.phaseTables[phase].getValueAt(i, 3))[0] +
							                         this.phaseTables[phase].getValueAt(i, 4).toString()
							                                 .replaceAll("V|A", "");
							final double[] tmpSetValue;
							tmpSetValue = new double[1];
							tmpSetValue[0] = MathDspUtils.parseSiNumber(tmpString);
							if (tmpMode == 1)
							{
								if (this.device instanceof EpcosDevice)
								{
									if (tmpGain == 1)
									{
										if (Math.abs(tmpSetValue[0]) > 0.1)
										{
											throw new Exception();
										}
										// Math.abs is never negative, so this check and the other
										// "< negative" checks like it can never throw.
										if (Math.abs(tmpSetValue[0]) < -0.1)
										{
											throw new Exception();
										}
									}
									else if (tmpGain == 2)
									{
										if (Math.abs(tmpSetValue[0]) > 0.0001)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.0001)
										{
											throw new Exception();
										}
									}
								}
								else
								{
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device)
											.getCurrentRangeValue(tmpGain))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device)
											.getVoltageRangeValue(tmpGain))
									{
										throw new Exception();
									}
								}
							}
							else
							{
								if (this.device instanceof EpcosDevice && Math.abs(tmpSetValue[0]) > 5.0)
								{
									throw new Exception();
								}
								if (this.device instanceof EpcosDevice && Math.abs(tmpSetValue[0]) < -5.0)
								{
									throw new Exception();
								}
								if (this.device instanceof PGStatDevice)
								{
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device).getDacValueAt(0))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device).getDacMinAt(0))
									{
										throw new Exception();
									}
								}
							}
						}
						else if (tmpType == 2)
						{
							double[] v;
							final double[] tmpSetValue = new double[(v = (double[]) this.phaseTables[phase]
									.getValueAt(i, 3)).length];
							for (int j = 0; j < v.length; ++j)
							{
								final String tmpString = v[j] + this.phaseTables[phase].getValueAt(i, 4).toString()
										.replaceAll("V|A", "");
								tmpSetValue[j] = MathDspUtils.parseSiNumber(tmpString);
							}
							if (tmpMode == 1)
							{
								if (this.device instanceof EpcosDevice)
								{
									if (tmpGain == 1)
									{
										// Only the first two values are range-checked; a type 2
										// row with fewer than two values throws and is marked
										// faulty.
										if (Math.abs(tmpSetValue[0]) > 0.1 || Math.abs(tmpSetValue[1]) > 0.1)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.1 || Math.abs(tmpSetValue[1]) < -0.1)
										{
											throw new Exception();
										}
									}
									else if (tmpGain == 2)
									{
										if (Math.abs(tmpSetValue[0]) > 0.0001 || Math.abs(tmpSetValue[1]) > 0.0001)
										{
											throw new Exception();
										}
										if (Math.abs(tmpSetValue[0]) < -0.0001 || Math.abs(tmpSetValue[1]) < -0.0001)
										{
											throw new Exception();
										}
									}
								}
								else
								{
									if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device)
											.getCurrentRangeValue(tmpGain))
									{
										throw new Exception();
									}
									if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device)
											.getVoltageRangeValue(tmpGain))
									{
										throw new Exception();
									}
								}
							}
							else if (this.device instanceof EpcosDevice)
							{
								if (Math.abs(tmpSetValue[0]) > 5.0 || Math.abs(tmpSetValue[1]) > 5.0)
								{
									throw new Exception();
								}
								if (Math.abs(tmpSetValue[0]) < -5.0 || Math.abs(tmpSetValue[1]) < -5.0)
								{
									throw new Exception();
								}
							}
							else
							{
								if (Math.abs(tmpSetValue[0]) > ((PGStatDevice) this.device).getDacValueAt(0) ||
								    Math.abs(tmpSetValue[1]) > ((PGStatDevice) this.device).getDacValueAt(0))
								{
									throw new Exception();
								}
								if (Math.abs(tmpSetValue[0]) < ((PGStatDevice) this.device).getDacMinAt(0) ||
								    Math.abs(tmpSetValue[1]) < ((PGStatDevice) this.device).getDacMinAt(0))
								{
									throw new Exception();
								}
							}
						}
						else if (tmpType == 3 || tmpType == 4)
						{
							final double[] v = (double[]) this.phaseTables[phase].getValueAt(i, 3);
							final double[] tmpSetValue = new double[6];
							for (int k = 0; k < 6; ++k)
							{
								// For type 3 the values at 2 and 4, and for type 4 the value at 3,
								// are taken as plain numbers without the unit suffix; all other
								// values get the unit appended.
								if ((k != 2 && k != 4 && tmpType == 3) || (k != 3 && tmpType == 4))
								{
									final String tmpString = v[k] + this.phaseTables[phase].getValueAt(i, 4).toString()
											.replaceAll("V|A", "");
									tmpSetValue[k] = MathDspUtils.parseSiNumber(tmpString);
								}
								else
								{
									tmpSetValue[k] = v[k];
								}
							}
							// The six-value checks only run for a PGStatDevice; other devices only
							// print a notice, so these rows are not rejected.
							if (this.device instanceof PGStatDevice)
							{
								for (int k = 0; k < 6; ++k)
								{
									if ((k != 2 && k != 4 && tmpType == 3) || (k != 3 && tmpType == 4))
									{
										if (tmpMode == 1)
										{
											if (Math.abs(tmpSetValue[k]) > ((PGStatDevice) this.device)
													.getCurrentRangeValue(tmpGain))
											{
												throw new Exception();
											}
											if (Math.abs(tmpSetValue[k]) < ((PGStatDevice) this.device)
													.getVoltageRangeValue(tmpGain))
											{
												throw new Exception();
											}
										}
										else
										{
											if (Math.abs(tmpSetValue[k]) > ((PGStatDevice) this.device)
													.getDacValueAt(0))
											{
												throw new Exception();
											}
											// Some positions are checked against separate lower
											// limits before the general DAC minimum below.
											if ((k == 2 && tmpType == 4) || (k == 3 && tmpType == 3))
											{
												if (tmpSetValue[k] < ((PGStatDevice) this.device).getMeanValue())
												{
													throw new Exception();
												}
											}
											if ((k == 4 && tmpType == 4) || (k == 5 && tmpType == 3))
											{
												if (tmpSetValue[k] < ((PGStatDevice) this.device).getMaxVoltage())
												{
													throw new Exception();
												}
											}
											if (Math.abs(tmpSetValue[k]) < ((PGStatDevice) this.device).getDacMinAt(0))
											{
												throw new Exception();
											}
										}
									}
									else if (k == 2 && tmpType == 3)
									{
										if (tmpSetValue[k] < ((PGStatDevice) this.device).getMaxCurrent())
										{
											throw new Exception();
										}
									}
									else if ((k == 4 && tmpType == 3) || (k == 3 && tmpType == 4))
									{
										if (tmpSetValue[k] < ((PGStatDevice) this.device).getMinVoltage())
										{
											throw new Exception();
										}
										if (tmpSetValue[k] > ((PGStatDevice) this.device).getMinCurrent())
										{
											throw new Exception();
										}
									}
									else
									{
										System.err
												.println("check not implemented for this case - check dpp values");
									}
								}
							}
							else
							{
								System.err.println("subdevice no xchpgstat ... check checktable for dpp settings");
							}
						}
						final String s;
						final String s1;
						final String s2;
						// Duration and unit come from columns 5 and 6; "min" is turned into "m"
						// and a literal "null" is removed before parsing, then seconds are
						// converted to milliseconds.
						final int tmpTime = (int) (MathDspUtils.parseDuration(
								s2 = (s1 = (s = this.phaseTables[phase].getValueAt(i, 5).toString()
										+ this.phaseTables[phase].getValueAt(i, 6)).replaceAll("min", "m"))
										.replaceAll("null", "")) * 1000.0);
						this.phaseTables[phase].getValueAt(i, 7);
						final String s3;
						final Double tmpTerminationValue = MathDspUtils.parseSiNumber((s3 = this.phaseTables[phase]
								.getValueAt(i, 8).toString() + this.phaseTables[phase].getValueAt(i, 9).toString()
								.replaceAll("V|A", "")));
						// Column 10 is the impedance count and column 11 the impedance table ID,
						// which must be positive.
						impCount = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 10).toString());
						final int impId;
						if ((impId = Integer.parseInt(this.phaseTables[phase].getValueAt(i, 11).toString())) <= 0)
						{
							throw new Exception();
						}
						if (impCount > 0)
						{
							pgstatTableIds[phase].add(Integer.valueOf(impId));
							if (!allocationRowImpID.containsKey(impId))
							{
								allocationRowImpID.put(impId, i);
							}
							// The row's duration must cover the time computeTotals gives for that
							// impedance ID. This check only runs when skipLimitChecks is set.
							if (this.controller.skipLimitChecks &&
							    tmpTime < this.computeTotals(impId)[0] * 1000.0)
							{
								notEnoughImpRows = true;
								throw new Exception();
							}
						}
						// A row whose interval cannot be read is rejected.
						if (Double.isNaN(readInterval(this.phaseTables[phase], i)))
						{
							throw new Exception();
						}
						// Mode 1 checks the termination value against the device's DAC range;
						// other modes check it against the gain-dependent limits.
						if (tmpMode == 1)
						{
							if (this.device instanceof EpcosDevice)
							{
								if (tmpTerminationValue > 9.0 || tmpTerminationValue < -9.0)
								{
									throw new Exception();
								}
							}
							else if (tmpTerminationValue > ((PGStatDevice) this.device).getDacMaxAt(0) ||
							         tmpTerminationValue < ((PGStatDevice) this.device).getDacStepAt(0))
							{
								throw new Exception();
							}
						}
						else if (this.device instanceof EpcosDevice)
						{
							if (tmpGain == 2)
							{
								if (tmpTerminationValue > 0.0001 || tmpTerminationValue < -0.0001)
								{
									throw new Exception();
								}
							}
							else if (tmpGain == 1 && (tmpTerminationValue > 0.1 || tmpTerminationValue < -0.1))
							{
								throw new Exception();
							}
						}
						else if (tmpTerminationValue > ((PGStatDevice) this.device).getFrequencyAt(tmpGain) ||
						         tmpTerminationValue < ((PGStatDevice) this.device).getPhaseAt(tmpGain))
						{
							throw new Exception();
						}
						// The compliance value is checked against gain-dependent limits. On Epcos
						// devices a gain other than 1 or 2 is not checked.
						final Double tmpComplianceValue = readCompliance(this.phaseTables[phase], i);
						if (this.device instanceof EpcosDevice)
						{
							if (tmpGain == 2)
							{
								if (tmpComplianceValue > 0.0001 || tmpComplianceValue < -0.0001)
								{
									throw new Exception();
								}
							}
							else if (tmpGain == 1 && (tmpComplianceValue > 0.1 || tmpComplianceValue < -0.1))
							{
								throw new Exception();
							}
						}
						else if (tmpComplianceValue > ((PGStatDevice) this.device).getCurrentRangeValue(tmpGain) ||
						         tmpComplianceValue < ((PGStatDevice) this.device).getVoltageRangeValue(tmpGain))
						{
							throw new Exception();
						}
					}
					catch (Exception e1)
					{
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
						continue;
					}
					// When impedance is available, a row that requests impedance is faulty if the
					// impedance table has only one row, which is the excluded last row. When
					// impedance is not available, any request for it is faulty.
					if ((!(this.device instanceof PGStatDevice) && !(this.device instanceof EpcosDevice)) ||
					    (this.device instanceof PGStatDevice && ((PGStatDevice) this.device).isImpedanceEnabled()) ||
					    (this.device instanceof EpcosDevice && EpcosDevice.isImpedanceEnabled()))
					{
						if (impCount <= 0)
						{
							continue;
						}
						if (rowCountImp != 1)
						{
							continue;
						}
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
					}
					else if (impCount > 0)
					{
						error = true;
						pgRows[phase].add(Integer.valueOf(i));
						notEnoughImpRows = true;
					}
				}
			}
			// If there are more than 256 weighted rows, every row of every phase is flagged,
			// unless skipLimitChecks is set. A total of 0 is always an error.
			if (pgTotalRowCount > 256 && !this.controller.skipLimitChecks)
			{
				error = true;
				for (int i = 0; i < pgRows.length; ++i)
				{
					for (int l = 0; l < this.phaseTables[i].getRowCount() - 1; ++l)
					{
						if (!pgRows[i].contains(l))
						{
							pgRows[i].add(Integer.valueOf(l));
						}
					}
				}
			}
			else if (pgTotalRowCount == 0)
			{
				error = true;
			}
			int impStepCount = 0;
			final Vector impTableIds = new Vector();
			// Each impedance row needs a frequency range, a step count, a precision and an
			// amplitude that all parse. A parse or null failure marks the row and skips its range
			// checks.
			for (int i = 0; i < rowCountImp - 1; ++i)
			{
				double tmpfMin;
				double tmpfMax;
				int tmpSteps;
				double tmpPrec;
				double tmpAmp;
				int impId;
				try
				{
					final String s;
					tmpfMin = MathDspUtils.parseSiNumber(s = this.impedanceTable.getValueAt(i, 1).toString() +
					                                          this.impedanceTable.getValueAt(i, 2).toString()
							                                          .replaceAll("Hz", ""));
					final String s1;
					tmpfMax = MathDspUtils.parseSiNumber(s1 = this.impedanceTable.getValueAt(i, 3).toString() +
					                                           this.impedanceTable.getValueAt(i, 4).toString()
							                                           .replaceAll("Hz", ""));
					tmpSteps = Integer.parseInt(this.impedanceTable.getValueAt(i, 5).toString());
					this.impedanceTable.getValueAt(i, 6);
					tmpPrec = Double.parseDouble(this.impedanceTable.getValueAt(i, 7).toString());
					tmpAmp = Double.parseDouble(this.impedanceTable.getValueAt(i, 8).toString());
					if (this.device instanceof CurrentRangeDevice)
					{
						// Amplitude is scaled by the voltage conversion factor before the range
						// check for current-range devices.
						tmpAmp /= CurrentRangeDevice.voltageConversionFactor;
					}
					impId = Integer.parseInt(this.impedanceTable.getValueAt(i, 0).toString());
					this.impedanceTable.getValueAt(i, 9);
					this.impedanceTable.getValueAt(i, 10);
				}
				catch (NumberFormatException e2)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
					continue;
				}
				catch (NullPointerException e3)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
					continue;
				}
				// fMin greater than fMax is allowed only when skipLimitChecks is set.
				if (tmpfMin > tmpfMax && !this.controller.skipLimitChecks)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				// IDs are collected even for rows that failed a range check, so that phase rows
				// referencing them still count as matched.
				if (!impTableIds.contains(impId))
				{
					impTableIds.addElement(impId);
				}
				if ((this.device instanceof EpcosDevice && (tmpfMin < 1.0 || tmpfMin > 100000.0)) || (
						this.device instanceof PGStatDevice &&
								(tmpfMin < ((PGStatDevice) this.device).getVoltageStart() ||
								 tmpfMin > ((PGStatDevice) this.device).getVoltageStop())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				if ((this.device instanceof EpcosDevice && (tmpfMax < 1.0 || tmpfMax > 100000.0)) ||
				    (this.device instanceof PGStatDevice &&
							     (tmpfMax < ((PGStatDevice) this.device).getVoltageStart() ||
							      tmpfMax > ((PGStatDevice) this.device).getVoltageStop())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				// Each row must have between 1 and 128 steps, and the sum over all rows may not
				// exceed 128. Otherwise every impedance row is flagged.
				if (tmpSteps <= 0 || tmpSteps > 128)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				impStepCount += tmpSteps;
				if (tmpPrec < 0.0 || tmpPrec > 10.0)
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
				if ((this.device instanceof EpcosDevice && (tmpAmp < 0.1 || tmpAmp > 100.0)) || (
						this.device instanceof PGStatDevice &&
								(tmpAmp < ((PGStatDevice) this.device).getVoltageStep() ||
								 tmpAmp > ((PGStatDevice) this.device).getVoltageResolution())))
				{
					error = true;
					impRows.add(Integer.valueOf(i));
				}
			}
			if (impStepCount > 128)
			{
				error = true;
				for (int i = 0; i < rowCountImp - 1; ++i)
				{
					if (!impRows.contains(i))
					{
						impRows.add(Integer.valueOf(i));
					}
				}
			}
			// Every impedance ID used by a phase row with a positive impedance count must exist in
			// the impedance table. The row flagged is the first one that used that ID.
			for (int phase = 0; phase < pgstatTableIds.length; ++phase)
			{
				for (int i = 0; i < pgstatTableIds[phase].size(); ++i)
				{
					if (!impTableIds.contains(pgstatTableIds[phase].get(i)))
					{
						error = true;
						pgRows[phase].add((Integer)allocationRowImpID.get(pgstatTableIds[phase].get(i)));
						notEnoughImpRows = true;
					}
				}
			}
			int selectedChannels = 0;
			// Polypot and secondary-work devices read their channel bitmask from chGroupPane;
			// others build it from the checkboxes, with bit i set for checkbox i.
			if (this.device instanceof PGStatDevice && (((PGStatDevice) this.device).isPolypot() || ((PGStatDevice) this.device)
					.isSecondaryWork()))
			{
				selectedChannels = this.chGroupPane.getChannelMask();
			}
			else if (this.channelCheckBoxes != null)
			{
				for (int i = 0; i < this.channelCheckBoxes.length; ++i)
				{
					if (this.channelCheckBoxes[i].isSelected())
					{
						selectedChannels |= 1 << i;
					}
				}
			}
			else
			{
				System.err.println("checkTable - how to check if channels selected?");
			}
			// No selected channel counts as an error and turns the channel label red.
			if (selectedChannels == 0)
			{
				this.channelSettingsLabel.setForeground(Color.RED);
				this.channelSettingsLabel.repaint();
				error = true;
			}
			else
			{
				this.channelSettingsLabel.setForeground(Color.BLACK);
				this.channelSettingsLabel.repaint();
			}
			// Old highlights are cleared and repainted first, so that a run without errors leaves
			// no stale marks.
			this.impErrorRows.removeAllElements();
			this.impedanceTable.repaint();
			for (int i = 0; i < pgRows.length; ++i)
			{
				this.highlightedRowsPerTable[i].removeAllElements();
				this.phaseTables[i].repaint();
			}
			if (!error)
			{
				return false;
			}
			// The message depends on which problem is found first: an empty configuration wins
			// over missing impedance rows, and both win over the general message.
			if (showDialog)
			{
				if (pgTotalRowCount == 0)
				{
					JOptionPane.showMessageDialog(this,
							"No Potentio-/Galvanostat row is configured.",
							"Configuration Error",0);
				}
				else if (notEnoughImpRows)
				{
					JOptionPane.showMessageDialog(this,
							"Not enough impedance lines or not enough time for impedance measurement in the Potentio-/Galvanostat settings configured.",
							"Configuration Error",0);
				}
				else
				{
					JOptionPane.showMessageDialog(this,
							"Incorrect Settings",
							"Configuration Error",0);
				}
			}
			// Highlights are set whether or not a dialog was shown.
			for (int i = 0; i < pgRows.length; ++i)
			{
				this.highlightedRowsPerTable[i].removeAllElements();
				for (int j = 0; j < pgRows[i].size(); ++j)
				{
					this.highlightedRowsPerTable[i].addElement((Integer) pgRows[i].get(j));
				}
				this.phaseTables[i].repaint();
			}
			this.impErrorRows.removeAllElements();
			for (int j = 0; j < impRows.size(); ++j)
			{
				this.impErrorRows.addElement((Integer) impRows.get(j));
			}
			this.impedanceTable.repaint();
			return error;
		}
		return false;
	}
}
