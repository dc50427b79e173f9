/*
 * Decides whether a major version and four id values match, through matchesFourCc.
 */
package unnamed;

public interface FrameIdFilter {
    boolean matchesFourCc(int majorVersion, int id0, int id1, int id2, int id3);
}
