/**
This class defines a car/truck of a given length in squares.
*/
public class Car implements Cloneable {

    /**
     * setId picks a letter by index: from carNames when size is 2, otherwise from truckNames, so
     * id must be below that string's length or charAt throws.
     */
    private final static String carNames = "XABCDEFGHIJK";
    private final static String truckNames = "OPQR";
    public  final int  size;    //length in squares
    public  final boolean isHoriz;
    private       int  x;
    private       int  y;
    private       char name;

    //hashBase, loVal, and hiVal are used in computing hashcodes (for
    //a board)
    private int hashBase;  //offset = hash/hashBase
    private int loVal;
    private int hiVal;

    /**
     * Object.clone copies every field, and all of them are primitives, so later position changes
     * on the copy leave the original's position unchanged.
     */
    public Object clone() {
        try {
            return(super.clone());
        } catch(Exception e) {
            throw new RuntimeException(e.toString()); 
        }
    }

    /**
     * The offset is the coordinate along the car's line of movement: x for horizontal cars, y for
     * vertical ones, matching what setOffset writes.
     */
    public final int offset() { return(isHoriz ? x : y); }
    public final int x() { return(x); }
    public final int y() { return(y); }
    public int width() {
	return isHoriz ? size : 1;
    }
    public int height() {
	return isHoriz ? 1 : size;
    }

    public void setOffset(int val) {
        if(isHoriz) x = val;
        else        y = val;
    }
  
    public char   name()    { return( name ); }
    public void   setId(int id) {
        String s = (size == 2) ? carNames : truckNames;
        name = s.charAt(id);
    }
    public String imageName() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("car" ).append(name);
        strBuf.append(isHoriz ? 'h' : 'v').append(".gif");
        return(strBuf.toString());
    }

    /**
     * With hashBase 6 and loVal 0, an offset of 3 contributes 18.
     */
    public int hashCode() { return(hashBase*(offset() - loVal)); }
    public void initHash(int hashBase, int loVal, int hiVal) {
        this.hashBase = hashBase;
        this.loVal    = loVal;
        this.hiVal    = hiVal;
    }
    public void setHash(int hash) {
        // This inverts hashCode: with hashBase 6, loVal 0 and hiVal 4, setHash(18) gives 18/6 = 3,
        // and 3 % 4 = 3, restoring offset 3.
        setOffset(loVal + (hash/hashBase)%(hiVal - loVal));
    }

    public Car(int size, int x, int y, boolean isHoriz) {
        this.size    = size;
        this.x       = x;
        this.y       = y;
        this.isHoriz = isHoriz;
    }

}
