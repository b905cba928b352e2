package splg.grouper;

import java.util.ArrayList;
import java.util.List;

import splg.definition.splgdefinition.Code;

/** Code der Definition, wie ihn der Fall traegt */
public class GCode
{
    public Code code;
    public boolean first;
    public boolean ambExt;
    public String laterality;
    public int value;
    public List<Operateur> operateure = new ArrayList<>();
}
