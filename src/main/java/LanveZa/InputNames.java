package LanveZa;

public class InputNames {
  public static final String TIMEOUT = "timeout";
  public static final String EXTRA_PARAMS = "config";
  public static final String PROXY_SERVER = "proxy_server";
  public static final String PROXY_PORT = "proxy_port";
  public static final String PROXY_USER = "proxy_user";
  public static final String PROXY_PASSWORD = "proxy_password";
  public static final String PROXY_AUTO_DETECT = "proxy_auto";
  public static final String PROXY_AUTH_SCHEME = "proxy_authscheme";
  public static final String PROXY_SSL_TYPE = "proxy_ssltype";
  public static final String PROXY_AUTHORIZATION = "proxy_authorization";
  public static final String FIREWALL_SERVER = "firewall_server";
  public static final String FIREWALL_PORT = "firewall_port";
  public static final String FIREWALL_USER = "firewall_user";
  public static final String FIREWALL_PASSWORD = "firewall_password";
  public static final String FIREWALL_TYPE = "firewall_type";
  public static final int FIREWALL_NONE = 0, FIREWALL_TUNNEL = 1, FIREWALL_SOCKS4 = 2, FIREWALL_SOCKS5 = 3;

  public static final String GAE_UNSUPPORTED_1 = PROXY_SERVER, GAE_UNSUPPORTED_2 = PROXY_PORT,
      GAE_UNSUPPORTED_3 = PROXY_USER, GAE_UNSUPPORTED_4 = PROXY_PASSWORD, GAE_UNSUPPORTED_5 = PROXY_AUTO_DETECT,
      GAE_UNSUPPORTED_6 = PROXY_AUTH_SCHEME, GAE_UNSUPPORTED_7 = FIREWALL_SERVER, GAE_UNSUPPORTED_8 = FIREWALL_PORT,
      GAE_UNSUPPORTED_9 = FIREWALL_USER, GAE_UNSUPPORTED_10 = FIREWALL_PASSWORD;

  // Info fragments shared by the mscrmv2 ops (each family is appended after the op's own inputs).
  static final String TIMEOUT_INPUT = "<input name='timeout'            desc='A timeout for the operation in seconds; 0 means no timeout.' default='60' />";
  static final String PROXY_INPUTS = "<input name='proxy_auto'         desc='Whether the proxy is detected from the system settings.' default='false' values='TRUE,FALSE' />"
      + "<input name='proxy_server'       desc='The host of the proxy server.' />"
      + "<input name='proxy_port'         desc='The port of the proxy server.' default='80' />"
      + "<input name='proxy_user'         desc='The user name used to authenticate with the proxy.' />"
      + "<input name='proxy_password'     desc='The password used to authenticate with the proxy.' />"
      + "<input name='proxy_authscheme'   desc='The proxy authentication scheme.' default='BASIC' values='BASIC,DIGEST,NONE,NTLM,NEGOTIATE' />"
      + "<input name='proxy_ssltype'      desc='The SSL type of the proxy connection.' default='AUTO' values='AUTO,ALWAYS,NEVER,TUNNEL' />";
  static final String FIREWALL_INPUTS = "<input name='firewall_type'      desc='The protocol of the firewall.' default='NONE' values='NONE,TUNNEL,SOCKS4,SOCKS5' />"
      + "<input name='firewall_server'    desc='The host of the firewall.' />"
      + "<input name='firewall_port'      desc='The port of the firewall.' />"
      + "<input name='firewall_user'      desc='The user name used to authenticate with the firewall.' />"
      + "<input name='firewall_password'  desc='The password used to authenticate with the firewall.' />";
  static final String OTHER_INPUT = "<input name='other'              desc='Extra settings, as name=value pairs separated by newlines.' />";

  public static final String CommonInputs = TIMEOUT_INPUT, BaseInputs = TIMEOUT_INPUT, baseInputsDeclaration = TIMEOUT_INPUT,
      CommonInputsXml = TIMEOUT_INPUT, entityInput = TIMEOUT_INPUT;
  public static final String ExtraInputs = PROXY_INPUTS, sharedInputsDeclaration = PROXY_INPUTS, ExtraInputsXml = PROXY_INPUTS,
      columnInput = PROXY_INPUTS;
  public static final String TrailingInputs = FIREWALL_INPUTS, StandardInputs = FIREWALL_INPUTS,
      commonOptionsDeclaration = FIREWALL_INPUTS, TrailingInputsXml = FIREWALL_INPUTS, schemaInput = FIREWALL_INPUTS;
  public static final String OptionalInputs = OTHER_INPUT, DefaultInputs = OTHER_INPUT, queryOptionsDeclaration = OTHER_INPUT,
      OptionalInputsXml = OTHER_INPUT, optionInput = OTHER_INPUT;
}
