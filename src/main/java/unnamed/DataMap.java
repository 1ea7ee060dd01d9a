/*
 * String data of a push message.
 */
package unnamed;

import java.util.HashMap;

public class DataMap extends HashMap<String, String> {}
