package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ResultNode {
    public final List<ResultNode> children = new ArrayList<>();

    // A null child is appended as is.
    public void add(ResultNode child) {
        children.add(child);
    }
}
