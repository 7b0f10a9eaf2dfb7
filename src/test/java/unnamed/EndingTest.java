package unnamed;

import org.junit.Test;

/** The guardian of the second stage runs block 103: the ending credits, then the title. */
public class EndingTest {
    @Test
    public void theEndingPlaysTheCreditsThenTheTitle() throws Exception {
        Emulator.newGame();
        // Walks to the second stage guardian: key -2 for 10 ticks (1.1 s), then key -4 for 16 (1.8
        // s).
        Emulator.hold(-2, 10);
        Emulator.hold(-4, 16);
        Emulator.waitFor("the second stage", () -> MainCanvas.stageId == 0x2E000000 && !MainCanvas.loadingShown
                && MainCanvas.scripts.isEmpty());
        Emulator.key(-5);
        Emulator.readSpeech();
        // 24 runs the credits; then 22, the same state the opening uses, which -7 skips.
        Emulator.waitState(24);
        Emulator.waitState(22);
        Emulator.key(-7);
        Emulator.waitState(3);
    }
}
