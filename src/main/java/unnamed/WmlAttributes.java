/*
 * Fixed attribute-name lists for WML-style tags, one public array per tag kind. The array
 * references are final but their entries can be changed by any code.
 */
package unnamed;

public final class WmlAttributes
{
	public static final String cardAttrs[] =
	{
		"lang", "cardnum", "title", "all"
	};
	/**
	 * Holds id, title, newcontext, style, the three event handlers, and paging fields.
	 */
	public static final String templateAttrs[] =
	{
		"id", "title", "newcontext", "style", "onenterforward", "onenterbackward", "ontimer",
		"kind", "totalpage", "curpage"
	};
	public static final String metaAttrs[] =
	{
		"http-equiv", "content"
	};
	/**
	 * Input and select lists both carry recordindex.
	 */
	public static final String inputAttrs[] =
	{
		"name", "type", "value", "emptyok", "size", "maxlength", "disabled", "recordindex"
	};
	public static final String anchorAttrs[] =
	{
		"href", "align", "kind", "id"
	};
	public static final String goAttrs[] =
	{
		"href", "method", "sendreferer"
	};
	public static final String doAttrs[] =
	{
		"type", "label", "optional"
	};
	public static final String postfieldAttrs[] =
	{
		"name", "value"
	};
	/**
	 * Single-entry list for tags whose only attribute is type.
	 */
	public static final String typeAttrs[] =
	{
		"type"
	};
	/**
	 * Single-entry list for tags whose only attribute is value.
	 */
	public static final String valueAttrs[] =
	{
		"value"
	};
	public static final String selectAttrs[] =
	{
		"multiple", "name", "size", "recordindex"
	};
	public static final String optionAttrs[] =
	{
		"onpick", "value", "selected"
	};
	public static final String imgAttrs[] =
	{
		"src", "alt", "align", "height", "width", "vspace", "hspace", "islocal", "id"
	};
	public static final String dataAttrs[] =
	{
		"kind", "city", "info"
	};
	public static final String navAttrs[] =
	{
		"count", "kind", "href", "text"
	};
	public static final String selectLinkAttrs[] =
	{
		"href", "text", "index"
	};
	public static final String varAttrs[] =
	{
		"name"
	};
	public static final String textAttrs[] =
	{
		"text", "value", "id"
	};
}
