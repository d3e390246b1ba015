/*
 * Holds one palette colour's red, green and blue components, which Gson reads and writes under the
 * short keys r, g and b.
 */
package png;

import com.google.gson.annotations.SerializedName;

public class PaletteEntry {
    @SerializedName("r")
    private int red;
    @SerializedName("g")
    private int green;
    @SerializedName("b")
    private int blue;

    public PaletteEntry(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
