package unnamed;

/**
 * Holds shared icon paths and a name table.
 */
interface GameLabels {

    static final String iconAPath =
            "/" + MainCanvas.toHex(0x2000005) + ".png";
    static final String iconBPath =
            "/" + MainCanvas.toHex(0x2000006) + ".png";
    static final String iconCPath =
            "/" + MainCanvas.toHex(0x2000007) + ".png";
    static final String[] nameTable = {"无", "神", "精", "气", "金钱"};
}
