public final class Tables
{

    /**
     * Both values are computed once, when the class is initialised.
     */
    public static final int hudSpacing = BaseCanvas.toFixed(2, 2, 10);
    public static final int hudOffset = BaseCanvas.toFixed(5, 0, 10);

    public Tables()
    {
    }
}
