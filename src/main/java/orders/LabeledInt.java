/*
 * Holds an int value with a String label, readable through the public final fields or the two
 * getters.
 */
package orders;

public class LabeledInt{
    public final int value;
    public final String label;
        public LabeledInt(int value, String label){
            this.value = value;
            this.label = label;
        }
        public int getValue(){
            return value;
        }
        public String getLabel(){
            return label;
        }

}
