package trak.spotem.location.dbclasses;

public class KeyValue{//Key or Value

    //Datatype for key - Object. Can be anything.....
	private Object key, val1, val2;
	private  String tag, id;

	//constructor
	public KeyValue( String gtag, String gids, Object gkey, Object gvalue ) {
		tag= gtag;
		id= gids;
		key= gkey;
		val1= gkey;
		val2= gvalue;
	}

	//returns the tag
	public String gettag() {
		return tag;
	}
	public Object getkey() {
		return key;
	}
	/**
	 * Returns the third constructor argument, gkey.
	 */
	public Object getvalue1() {
		return val1;
	}
	public Object getvalue2() {
		return val2;
	}
}
