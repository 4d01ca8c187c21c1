/*
 * Holds a byte array plus a double weight. Equality follows compareTo, which orders by length,
 * then bytes, then weight. write and readFields share one layout: length, bytes, weight.
 */
package fc.util.midp.ds.bloom;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class Key implements Comparable<Key> {
    byte[] bytes;
    double weight;
  
    public Key() {
    }

    public Key(byte[] value) {
      this(value, 1.0);
    }

    public Key(byte[] value, double weight) {
            set(value, weight);
    }
    
    public void set(byte[] value, double weight) {
      // Rejecting null keeps this path from storing an array that hashCode, write and compareTo
      // dereference.
      if (value == null) {
        throw new IllegalArgumentException("value can not be null");
      }
      this.bytes = value;
      this.weight = weight;
    }

    /** @return byte[] The value of this node. */
    public byte[] getBytes() {
      return this.bytes;
    }

    /** @return Returns the weight associated to this node. */
    public double getWeight() {
      return weight;
    }

    /** 
     * Increments the weight of <i>this</i> node
     * @param weight Increment
     */
    public void incrementWeight(double weight) {
      this.weight += weight;
    }
    
    /**
     * Increments the weight of <i>this</i> node
     */
    public void incrementWeight() {
      this.weight++;
    }
    
    public boolean equals(Object o) {
            if (!(o instanceof Key)) {
                    return false;
            }
            return this.compareTo((Key)o) == 0;
    }
    
    public int hashCode() {
      int result = 0;
      for (int i = 0; i < bytes.length; i++) {
          // XOR ignores byte order, so {1,2} and {2,1} hash alike, while equal keys still hash
          // equally.
          result ^= (new Byte(bytes[i])).hashCode();
      }
      result ^= (new Double(weight)).hashCode();
      return result;
    }
    
    public void write(DataOutput out) throws IOException {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.writeDouble(weight);
    }
    
    public void readFields(DataInput in) throws IOException {
            this.bytes = new byte[in.readInt()];
            in.readFully(this.bytes);
            weight = in.readDouble();
    }
  
    public int compareTo(Key other) {
            // Shorter arrays sort first. At equal length the first differing signed byte decides:
            // {1} against {-1} gives 2, so {-1} orders first. Only identical bytes fall through to
            // the weight.
            int result = this.bytes.length - other.getBytes().length;
            for (int i = 0; result == 0 && i < bytes.length; i++) {
                    result = this.bytes[i] - other.bytes[i];    
            }
            if (result == 0) {
                    result = Double.compare(this.weight, other.weight);
            }
            return result;
    }
}
