/*
 * Gives integer sine and cosine scaled to a caller's range. It looks them up in a quarter-wave
 * table of 91 entries for 0..90 degrees, read as fractions of 100000. Angles in other quadrants
 * are folded back into that range, and the sign is set by the quadrant.
 */
package unnamed;

public final class TrigTable {
    
    private static int[] SIN_TABLE = {
        0, 1745, 3489, 5233, 6975, 8715, 10452, 12186, 13917, 15643,
        17364, 19080, 20791, 22495, 24192, 25881, 27563, 29237, 30901, 32556,
        34202, 35836, 37460, 39073, 40673, 42261, 43837, 45399, 46947, 48480,
        49999, 51503, 52991, 54463, 55919, 57357, 58778, 60181, 61566, 62932,
        64278, 65605, 66913, 68199, 69465, 70710, 71933, 73135, 74314, 75470,
        76604, 77714, 78801, 79863, 80901, 81915, 82903, 83867, 84804, 85716,
        86602, 87461, 88294, 89100, 89879, 90630, 91354, 92050, 92718, 93358,
        93969, 94551, 95105, 95630, 96126, 96592, 97029, 97437, 97814, 98162,
        98480, 98768, 99026, 99254, 99452, 99619, 99756, 99862, 99939, 99984,
        100000
    };
    
	/**
	 * degrees must be 0..359, since any other value indexes outside the table. scaledSin(120, 50)
	 * reads entry 60, which is 86602, and gives 50 * 86602 / 100000 = 43.
	 */
	public static int scaledSin(int degrees, int scale) {
        if (degrees > 89 && degrees < 180) return (scale * SIN_TABLE[90 - (degrees - 90)]) / 100000;
        if (degrees > 179 && degrees < 270) return (-scale * SIN_TABLE[degrees - 180]) / 100000;
        if (degrees > 269 && degrees < 360) return (-scale * SIN_TABLE[90 - (degrees - 270)]) / 100000;
        return (scale * SIN_TABLE[degrees]) / 100000;
    }
    
	/**
	 * Same range rule. 0..89 return the negated entry, so scaledCos(0, 50) is -50; 90..179 are
	 * positive, and scaledCos(120, 50) reads entry 30 and gives 24.
	 */
	public static int scaledCos(int degrees, int scale) {
        if (degrees > 89 && degrees < 180) return (scale * SIN_TABLE[degrees - 90]) / 100000;
        if (degrees > 179 && degrees < 270) return (scale * SIN_TABLE[90 - (degrees - 180)]) / 100000;
        if (degrees > 269 && degrees < 360) return (-scale * SIN_TABLE[degrees - 270]) / 100000;
        return (-scale * SIN_TABLE[90 - degrees]) / 100000;
    }
}
