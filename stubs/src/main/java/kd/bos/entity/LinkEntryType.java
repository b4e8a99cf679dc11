// Stands in for the platform's link entry type (an entry that holds the links to source bills).
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public LinkEntryType(String name) {
        super(name);
    }
}
