/*
 * Holds one patch file's name and its checksum.
 */
package unnamed;

public class PatchFileEntry {
    public String name;
    public String checksum;

    public String getName() {
        return name;
    }
}
