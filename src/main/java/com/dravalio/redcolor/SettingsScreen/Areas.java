/*
 * Value for one locality row on the settings screens. Its checked mark can change, but equality
 * and hashing ignore it, so list lookups find an area whatever its mark.
 */
package com.dravalio.redcolor.SettingsScreen;

/**
 * A locality and its alert zone. Gson writes the fields by these names, and the settings screens
 * read the keys "name", "zone" and "isChecked" back.
 */
public class Areas {
    private String name;
    private String zone;
    private boolean isChecked;

    public Areas(String name, String zone, boolean isChecked) {
        this.name = name;
        this.zone = zone;
        this.isChecked = isChecked;
    }

    public String getName() {
        return name;
    }

    public String getZone() {
        return zone;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Two areas are the same locality when name and zone match; the checked mark is left out.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without throwing.
        if (!(o instanceof Areas)) {
            return false;
        }
        Areas other = (Areas) o;
        // Both name and zone must be non-null; a null name throws here and in hashCode.
        return name.equals(other.name) && zone.equals(other.zone);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so two equal areas hash alike whether
        // or not they are checked.
        return name.hashCode() * 31 + zone.hashCode();
    }
}
