package LanveZa;

class HeapNode {
    int weight;
    int index;

    HeapNode(int weight, int index) {
        this.weight = weight;
        this.index = index;
    }
}
