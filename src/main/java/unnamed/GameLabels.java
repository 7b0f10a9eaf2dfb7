package unnamed;

/**
 * Holds shared icon paths and a name table; buildNameTable returns only the elements list.
 */
interface GameLabels {

    static String[] buildNameTable() {
        final String[] weapons = {"无", "物", "风", "雷", "水", "火", "土"};
        final String[] elements = {"无", "神", "精", "气", "金钱"};
        return elements;
    }

    static final String iconAPath =
            "/" + MainCanvas.toHex(0x2000005) + ".png";
    static final String iconBPath =
            "/" + MainCanvas.toHex(0x2000006) + ".png";
    static final String iconCPath =
            "/" + MainCanvas.toHex(0x2000007) + ".png";
    static final String[] nameTable = GameLabels.buildNameTable();
}
