/*
 * One case code in a group's LA controlling. hasLA and hasLAAlt start true until set otherwise.
 * toString gives the code type and name, followed by " no-la" and/or " no-la-alt" for each flag
 * that is false.
 */
package splg.grouper;

import splg.definition.splgdefinition.Code;

/** Code eines Falls im LA-Controlling einer Leistungsgruppe */
public class ControllingCode
{
    public Code code;
    public boolean ambExt;
    public boolean hasLA = true;
    public boolean hasLAAlt = true;
    public boolean light;

    public ControllingCode(Code code, boolean ambExt, boolean light)
    {
        this.code = code;
        this.ambExt = ambExt;
        this.light = light;
    }

    @Override
    public String toString()
    {
        return code.catalogType + " " + code.name + (hasLA ? "" : " no-la") + (hasLAAlt ? "" : " no-la-alt");
    }
}
