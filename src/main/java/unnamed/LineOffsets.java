package unnamed;

public final class LineOffsets {
    // Ascending over the first entries.length slots
    public final int[] offsets;
    public final String[] entries;

    public LineOffsets(int[] offsets, String[] entries) {
        this.offsets = offsets;
        this.entries = entries;
    }
}
