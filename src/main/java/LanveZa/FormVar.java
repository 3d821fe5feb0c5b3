package LanveZa;

/** A part of a multipart form: a field value, or a file when fileName is set; data, if set, is sent instead. */
public class FormVar {
  private String name = "", value = "", fileName = "", contentType = "", data = "";
  private int type = 0;

  public FormVar() {
  }

  public FormVar(String name, String value) {
    setName(name);
    setValue(value);
  }

  public String getName() { return name; }
  public void setName(String value) { name = Base64.normalize(value); }
  public String getValue() { return value; }
  public void setValue(String v) { value = Base64.normalize(v); }
  public String getFileName() { return fileName; }
  public void setFileName(String value) { fileName = Base64.normalize(value); }
  public boolean hasFileName() { return fileName.length() > 0; }
  public String getContentType() { return contentType; }
  public void setContentType(String value) { contentType = Base64.normalize(value); }
  public String getData() { return data; }
  public void setData(String value) { data = Base64.normalize(value); }
  /** Transfer encoding: 2 is base64, the others send the content as it is. */
  public int getType() { return type; }
  public void setType(int value) { type = value; }
}
