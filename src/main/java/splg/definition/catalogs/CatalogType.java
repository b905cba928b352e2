package splg.definition.catalogs;

public enum CatalogType
{
    CHOP, ICD, AD
}
