interface ScaleConstants
{
    public static final float G = 40000.0f * Settings.scale;
}
