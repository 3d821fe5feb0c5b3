package LanveZa;

public interface CacheCallback {
  void invoke(Object value) throws Exception;
}
