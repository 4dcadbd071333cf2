public final class MenuController
{

    /**
     * Clears the key bits, held and pressed, so the key that closed one screen does not act on
     * the next.
     */
    static void reset()
    {
        CODII.keysPressed = 0;
        // A key still down stays clear until pressed again, as only a press sets its held bit.
        CODII.keysHeld = 0;
    }
}
