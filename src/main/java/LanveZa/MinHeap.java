/*
 * Array-backed binary min-heap of HeapNode entries ordered by weight, where slot i has children
 * 2i+1 and 2i+2. The constructor stores one node per non-zero weight, keeping its index in the
 * table, then heapifies; extractMin and insert work within the fixed capacity.
 */
package LanveZa;

class MinHeap {
    /**
     * Weight used for a child slot at or past size, so an absent child is not chosen over a
     * lighter parent.
     */
    public static int INFINITY = 50000000;
    HeapNode[] nodes;
    public int size;

    private void siftDown(int index) {
        int leftWeight = (((index * 2) + 1) < size)
            ? this.nodes[(index * 2) + 1].weight : INFINITY;
        int rightWeight = (((index * 2) + 2) < size)
            ? this.nodes[(index * 2) + 2].weight : INFINITY;
        int smallest = index;

        if (leftWeight < this.nodes[index].weight) {
            smallest = (index * 2) + 1;
        }

        if (rightWeight < this.nodes[smallest].weight) {
            smallest = (index * 2) + 2;
        }

        if (smallest != index) {
            HeapNode swap = this.nodes[index];
            this.nodes[index] = this.nodes[smallest];
            this.nodes[smallest] = swap;
            siftDown(smallest);
        }
    }

    public MinHeap(short[] weights, int capacity)
        throws EncodingException {
        nodes = new HeapNode[capacity];
        size = 0;

        for (int i = 0; i < weights.length; i++) {
            if (weights[i] != 0) {
                this.nodes[size++] = new HeapNode(weights[i], i);
            }
        }

        // At least two non-zero weights are required; fewer raise code 132.
        if (size < 2) {
            throw new EncodingException(132, "Trivial heap exception.");
        }

        // Bottom-up heapify from the last parent: with size 5 it sifts index 1, then 0.
        for (int i = (size / 2) - 1; i >= 0; i--) {
            siftDown(i);
        }
    }

    public HeapNode extractMin() throws EncodingException {
        if (size < 1) {
            throw new EncodingException(199, "extract attempted of empty heap");
        }

        HeapNode min = this.nodes[0];
        // The last node moves to the root and sifts down; size drops first so its old slot lies
        // outside the heap.
        this.nodes[0] = this.nodes[size - 1];
        size--;
        siftDown(0);

        return min;
    }

    public void insert(HeapNode node) throws EncodingException {
        if (size == this.nodes.length) {
            throw new EncodingException(199, "heap too large");
        }

        size++;
        int index = size - 1;

        int parent;

        // Sifts up: each heavier parent moves down a level until the new node's slot is found,
        // where it is stored once.
        for (; (index > 0) &&
                (this.nodes[(parent = (index - 1) / 2)].weight > node.weight); index = parent) {
            this.nodes[index] = this.nodes[parent];
        }

        this.nodes[index] = node;
    }
}
