/*
 * Holds one catalog code with its attributes and the service-group codes assigned to it, and
 * renders it either as a semicolon line or as a fixed-width display row.
 */
package splg.definition.splgcatalog;

import java.util.ArrayList;
import java.util.List;

public class CatalogEntry
{
  private CatalogType type;
  public String length;
  public String fullCode;
  /**
   * Derived once from the type and full code at construction; SplgCatalog keys its map by this
   * form.
   */
  private String abbrevCode;
  public String codable;
  public String textDE;
  public String nnb;
  public String child;
  public String avs;
  public List<String> splgs;

  public CatalogEntry(CatalogType aType,
                      String aLength,
                      String aFullCode,
                      String aCodable,
                      String aText,
                      String aNnb,
                      String aChild,
                      String aAvs)
  {
    type = aType;
    length = aLength;
    fullCode = aFullCode;
    abbrevCode = CatalogCode.abbrevCode(aType, aFullCode);
    codable = aCodable;
    textDE = aText;
    nnb = aNnb;
    child = aChild;
    avs = aAvs;

    // Starts empty; addSPLG appends in call order, one slot per LG column, empty values included.
    splgs = new ArrayList<String>();
  }

  public void addSPLG(String aSPLG)
  {
    splgs.add(aSPLG);
  }

  @Override
  public String toString()
  {
    StringBuilder b = new StringBuilder();
    // The abbreviated code is not written; every SPLG slot follows, empty ones too, so a line can
    // end in several semicolons.
    b.append(type).append(";");
    b.append(length).append(";");
    b.append(fullCode).append(";");
    b.append(codable).append(";");
    b.append(textDE).append(";");
    b.append(nnb).append(";");
    b.append(child).append(";");
    b.append(avs);
    for (String s : splgs)
    {
      b.append(";").append(s);
    }

    return b.toString();
  }

  public String display()
  {
    // Columns are padded to fixed widths; textDE is forced to exactly 55 characters by limit.
    return String.format("%-4s %-10s %-10s %-55s %-1s %-18s %-3s %s",
                         type.toString(), fullCode, codable, limit(textDE, 55),
                         nnb, child, avs, displaySplg());
  }

  private String displaySplg()
  {
    if (splgs.isEmpty())
    {
      return "";
    }
    StringBuilder b = new StringBuilder();
    for (String s : splgs)
    {
      // Empty slots are skipped; for example, [A, "", B] builds ", A, B" and the leading separator
      // is cut to give "A, B".
      if (!s.isEmpty())
      {
        b.append(", ").append(s);
      }
    }
    String s = b.toString();
    if (s.length() > 2)
    {
      s = s.substring(2);
    }
    return s;
  }

  /**
   * Pads with spaces to aLength, or cuts longer text to aLength-3 characters plus "...", so 60
   * characters become 52 plus the dots.
   */
  private String limit(String aText, int aLength)
  {
    while (aText.length() < aLength)
    {
      aText = aText + " ";
    }
    if (aText.length() > aLength)
    {
      aText = aText.substring(0, aLength - 3) + "...";
    }

    return aText;
  }

  public CatalogType getType()
  {
    return type;
  }

  public String getLength()
  {
    return length;
  }

  public String getFullCode()
  {
    return fullCode;
  }

  public String getAbbrevCode()
  {
    return abbrevCode;
  }

  public String getCodable()
  {
    return codable;
  }

  public String getText()
  {
    return textDE;
  }

  public String getNnb()
  {
    return nnb;
  }

  public String getChild()
  {
    return child;
  }

  public String getAvs()
  {
    return avs;
  }

  public List<String> getSplg()
  {
    return splgs;
  }
}
