/*
 * Read-only view of a two-dimensional position fix. The has* methods report which fields are
 * present, and the getters return latitude, longitude, serving-cell coordinates, accuracy, the
 * assistance flag and the timestamp; the coordinates come in both int and String forms.
 */
package com.motorola.iden.position;

public abstract interface Position2D {
  /**
   * Equals Integer.MIN_VALUE, the lowest int value.
   */
  public static final int UNAVAILABLE = -2147483648;

  public abstract boolean hasLatLon();

  public abstract boolean hasAssistanceUsed();

  public abstract boolean hasTimeStamp();

  public abstract boolean hasLatLonAccuracy();

  public abstract boolean hasServingCellLatLon();

  public abstract int getLatitude();

  public abstract int getLongitude();

  public abstract String getLatitude(int paramInt);

  public abstract String getLongitude(int paramInt);

  public abstract int getServingCellLatitude();

  public abstract int getServingCellLongitude();

  public abstract String getServingCellLatitude(int paramInt);

  public abstract String getServingCellLongitude(int paramInt);

  public abstract int getLatLonAccuracy();

  public abstract boolean getAssistanceUsed();

  public abstract long getTimeStamp();
}
