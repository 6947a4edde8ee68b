/*
 * Keeps a list of pick locations in world X/Y, loaded from and saved to a binary file, with one
 * location marked current. The file holds the int 1000, a count, and then each location's
 * serialized data, which GliInteractiveModel_SingleLocation reads and writes itself. setCurrent
 * first drops locations with fewer than two valid picks, then selects the nearest remaining one
 * within a distance or appends a new one. Of the editing methods, only clear writes the file;
 * callers must call save after setCurrent or the deletes. Painting draws each location as a green
 * dot and outlines the current one in red.
 */
package com.BrasaLin.Refraction.GLI;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.Java2D.Java2D_ColorArrayWrapper;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class GliInteractiveModel_PickCollection implements Java2D_PaintableInterface {



    protected ArrayList<GliInteractiveModel_SingleLocation> m_picks;
    protected String					m_fileName;
    protected GliInteractiveModel_SingleLocation m_current;
	/**
	 * Used for the red outline drawn around the current location.
	 */
	public BasicStroke					m_lineStroke    = new BasicStroke(2f);



    public GliInteractiveModel_SingleLocation current() {
        return m_current;
    }


    /**
     * A missing file leaves an empty list but keeps the name, so a later save creates the file. A
     * wrong version is thrown, caught and reported, leaving the list empty. A failure partway
     * through the read keeps the locations read so far.
     */
    public GliInteractiveModel_PickCollection(String fileName) {
        try {
            {
                m_picks = new ArrayList<GliInteractiveModel_SingleLocation>();
                m_fileName = fileName;
                if (!Tools_FileSystem.exists_file(fileName)) return;
                RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
                int version = file.readInt();
                if (version != 1000) {
                    file.close();
                    throw new Exception("Bad version");
                }
				int count = file.readInt();
				for (int i=0; i<count; i++) {
					m_picks.add(new GliInteractiveModel_SingleLocation(file));
				}
                file.close();
            }

        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


	/**
	 * Also saves, so the file ends up holding the version and a count of 0.
	 */
	public void clear() {
		try {
			m_picks.clear();
			m_current = null;
			save();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


    public void save() {
        try {
            RandomAccessFile file = new RandomAccessFile(m_fileName, "rw");
            int version = 1000;
			file.writeInt(version);
            if (version == 1000) {
       				file.writeInt(m_picks.size());
					for (GliInteractiveModel_SingleLocation sl : m_picks) {
						sl.save(file);
					}
                file.close();
            } else {
				file.close();
			}

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }


    /**
     * Distance uses X and Y only; z is stored just on a newly created location. The strict < keeps
     * the earliest of equal distances, and minDist caps any search at 1000000. Example: with
     * minDistance 50 and locations at 30 and 20, the one at 20 becomes current; if none is under
     * 50, a new location at (x, y, z) is appended and made current.
     */
    public void setCurrent(double x, double y, double z, double minDistance) {
        try {
            // Pruning first means a location created by an earlier call is discarded if it has not
            // since gained two valid picks.
            deleteUnpickedLocations();
            int nearest = -9999;
            double minDist = (double) 1000000;
            for (int n = 0; n < m_picks.size(); n++) {
                GliInteractiveModel_SingleLocation location = m_picks.get(n);
                double dx = x - location.WorldX;
                double dy = y - location.WorldY;
				double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist < minDistance && dist < minDist) {
                    minDist = dist;
                    nearest = n;
                }
            }
            if (nearest >= 0) {
                m_current = m_picks.get(nearest);
                return;
            }
            m_current = new GliInteractiveModel_SingleLocation();
			m_current.WorldX = x;
			m_current.WorldY = y;
			m_current.WorldZ = z;
            m_picks.add(m_current);
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    /**
     * Walks backwards so each removal does not shift indices not yet visited; the current location
     * is cleared because it may be removed.
     */
    public void deleteUnpickedLocations() {
        try {
            m_current = null;
            for (int n = m_picks.size() - 1; n >= 0; n--) {
                GliInteractiveModel_SingleLocation location = m_picks.get(n);
				if (location.validPickCount() < 2) m_picks.remove(n);
            }
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


    public void deleteAllLocations() {
        try {
            m_current = null;
            m_picks.clear();
        } catch (Exception exception) {
            ExceptionMonitor.add(exception);
        }
    }


	@Override 
	public boolean Java2D_ImageContentsDirty(int supplementalData) {
		return false; 
	}


	@Override 
	public int Java2D_MaximumPaintLevel(int supplementalData) {
		return 0; 
	}


    @Override
    public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
        try {
                //	paint the pick locations, current one outlined
                if (paintParameter.PaintLevel != 0) return;
                Java2D_ColorArrayWrapper colorWrapper = paintParameter.ColorArrayWrapper;
                Java2D_Transform transform = paintParameter.Transform;
                Graphics2D g2d = paintParameter.G2D;
                g2d.setStroke(m_lineStroke);
                double scaleX = transform.scaleX();
                double shiftX = transform.shiftX();
                double scaleY = transform.scaleY();
				double shiftY = transform.shiftY();
				int dotSize = 15;
				int half = dotSize/2;
				g2d.setColor(Color.GREEN);
				for (GliInteractiveModel_SingleLocation sl : m_picks) {
					// Each dot is centred on the transformed position by offsetting half its size
					// (7 pixels for 15).
					int ix = (int)(scaleX * sl.WorldX + shiftX);
					int iy = (int)(scaleY * sl.WorldY + shiftY);
					g2d.fillOval(ix-half, iy-half, dotSize, dotSize);
				}
				if (m_current != null) {
					g2d.setColor(Color.RED);
					int ix = (int)(scaleX * m_current.WorldX + shiftX);
					int iy = (int)(scaleY * m_current.WorldY + shiftY);
					g2d.drawOval(ix-half, iy-half, dotSize, dotSize);
				}

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

	@Override 
	public void	Java2D_PaintDatum(Java2D_PaintParameter param) {
	}


	@Override
	public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {
	}


	@Override 
	public void	Java2D_RangeColor(Range_Double rangeC, int supplementalData) {
	}



	/**
	 * Gives the first location's valid pick count minus one, so 3 valid picks give 2. An empty
	 * list or an exception gives 0.
	 */
	public int getLayerCount()
	{
		try {
			if (m_picks.size() <= 0) return 0;
			return m_picks.get(0).m_validPickCount - 1;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return 0;
	}	
}
