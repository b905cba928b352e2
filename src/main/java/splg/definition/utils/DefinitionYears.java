package splg.definition.utils;

public class DefinitionYears
{
    // Jahr der Definition, z.B. 2024 aus 2024.1
    public static int getYear(String defVersion)
    {
        return Integer.parseInt(defVersion.substring(0, 4));
    }
}
