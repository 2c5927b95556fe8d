/**
 * Holds two fixed-point constants computed by BaseCanvas.fixedAddRatio when the class loads.
 */
public final class Tables
{

    public static final int childOffset = BaseCanvas.fixedAddRatio(2, 2, 10);
    public static final int scatterRadius = BaseCanvas.fixedAddRatio(5, 0, 10);

    public Tables()
    {
    }
}
