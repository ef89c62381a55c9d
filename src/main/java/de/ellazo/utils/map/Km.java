/*
 * Pairs a map point with a whole-kilometre count and gives it value equality. The point's E6
 * latitude and longitude are copied into ints at construction, and equals and hashCode compare
 * those plus the count, so two instances built from distinct but coincident points are equal.
 */
package de.ellazo.utils.map;

import com.google.android.maps.GeoPoint;

public class Km {
	private GeoPoint point;

	private int lat;
	private int lng;

	private int km;

	public Km(GeoPoint point, int km) {
		this.point = point;
		lat = point.getLatitudeE6();
		lng = point.getLongitudeE6();
		this.km = km;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public int getKm() {
		return km;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + km;
		result = prime * result + lat;
		result = prime * result + lng;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Km other = (Km) obj;
		if (km != other.km)
			return false;
		if (lat != other.lat)
			return false;
		if (lng != other.lng)
			return false;
		return true;
	}

}
