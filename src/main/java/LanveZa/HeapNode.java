package LanveZa;

/** A symbol and its weight, as MinHeap orders them. */
class HeapNode {
    int weight;
    int index;

    HeapNode(short weight, int index) {
        this.weight = weight;
        this.index = index;
    }
}
