public final class UtilityHolder
{
    static {
        // Class initialization creates one instance and keeps no reference to it.
        new UtilityHolder();
    }

    UtilityHolder() {
    }
}
