package LanveZa;

class BaseSetting {
    protected int defaultSize;

    protected void setDefaultSize(int size) {
        this.defaultSize = size;
    }
}
