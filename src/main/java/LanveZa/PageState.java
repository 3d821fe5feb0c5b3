package LanveZa;

import java.util.Hashtable;

/** Where the next page of a paged script result starts: token, inputs, query and script. */
class PageState {
	String nextToken;
	Hashtable params;
	QueryItem query;
	String scriptName;
}
