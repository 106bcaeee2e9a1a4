interface ScaleConstants
{
    /**
     * Evaluated once at interface initialization, so later Settings.scale changes are not seen.
     */
    public static final float FAR_CLIP = 40000.0f * Settings.scale;
}
