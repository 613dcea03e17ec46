package belnodor.R;

import java.util.HashMap;
import java.util.Map;

// tree node, each will hold a path string component
final class PathNode
{
    /**
     * Number of class paths ending here, duplicates included. Any count above zero makes collect
     * stop at this node.
     */
    int leafCount = 0;
    Map children = new HashMap();

}
