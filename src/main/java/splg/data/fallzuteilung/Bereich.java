/*
 * Care areas, matched by exact constant name in the settings and license files.
 */
package splg.data.fallzuteilung;

public enum Bereich {
	Akutsomatik, Rehabilitation, Psychiatrie
}
