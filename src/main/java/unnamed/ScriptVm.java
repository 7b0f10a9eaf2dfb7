/*
 * Parses a compiled script into blocks of typed arguments and offers the integer operations and
 * argument reads used to run them. The constructor first copies the parent's 21 variables and
 * their strings, then decodes the byte array into the parallel arrays blockIds, argTypes and
 * argStrings, one row per block. getArgValue, getArgType and getArgString read the row chosen by
 * currentBlock, so that field must be set before they are called. operate and getValue act either
 * on this instance's variables or on the static MainCanvas.counters, which all instances share.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public final class ScriptVm {
   Actor other;
   public int pc;
   public Stack stack = new Stack();
   public String[][] argStrings;
   private int[][] argTypes;
   public boolean running;
   public int[] blockIds;
   ScriptVm parent;
   /**
    * Local slots 0 to 20; a child starts with its parent's values, and later writes here do not
    * reach the parent.
    */
   public int[] variables = new int[21];
   private String[] variableStrings = new String[21];
   /**
    * Row index into blockIds, argTypes and argStrings used by the getArg methods.
    */
   public int currentBlock;
   boolean paused;
   Vector pending = new Vector();
   Actor self;


   // Layout: 4-byte header, 2-byte block count, then per block a 2-byte id,
   // a 1-byte argument count and the typed arguments.
   public ScriptVm(byte[] data, ScriptVm parent, Actor self, Actor other) {
      this.parent = parent;
      this.self = self;
      this.other = other;
      this.inheritParent();
      byte[] header = new byte[4];
      System.arraycopy(data, 0, header, 0, header.length);
      // The 4-byte header is skipped; offset then moves past every field as it is read, so the
      // fields must appear in exactly this order.
      int offset = 0 + header.length;
      byte[] shortBytes = new byte[2];
      System.arraycopy(data, offset, shortBytes, 0, shortBytes.length);
      offset += shortBytes.length;
      int blockCount = MainCanvas.bytesToShort(shortBytes);
      this.argStrings = new String[blockCount][];
      this.argTypes = new int[blockCount][];
      this.blockIds = new int[blockCount];

      for(int block = 0; block < blockCount; ++block) {
         byte[] idBytes = new byte[2];
         System.arraycopy(data, offset, idBytes, 0, idBytes.length);
         offset += idBytes.length;
         this.blockIds[block] = MainCanvas.bytesToShort(idBytes);
         byte[] countBytes = new byte[1];
         System.arraycopy(data, offset, countBytes, 0, countBytes.length);
         offset += countBytes.length;
         // Read as a signed byte, so a count above 127 comes out negative and the array allocation
         // throws.
         byte argCount = countBytes[0];
         this.argStrings[block] = new String[argCount];
         this.argTypes[block] = new int[argCount];

         for(int arg = 0; arg < argCount; ++arg) {
            byte[] typeBytes = new byte[1];
            System.arraycopy(data, offset, typeBytes, 0, typeBytes.length);
            offset += typeBytes.length;
            this.argTypes[block][arg] = typeBytes[0];
            byte[] valueBytes;
            // The low 7 bits select the encoding and the top bit is ignored here; types 0, 1, 2
            // and 4 hold a 4-byte integer kept as its decimal string, so a value of 7 becomes "7"
            // and is parsed back by getArgValue. Any code other than these and 3 consumes no bytes
            // and leaves the entry null.
            switch(this.argTypes[block][arg] & 127) {
            case 0:
            case 1:
            case 2:
            case 4:
               valueBytes = new byte[4];
               System.arraycopy(data, offset, valueBytes, 0, valueBytes.length);
               offset += valueBytes.length;
               this.argStrings[block][arg] = "" + MainCanvas.bytesToInt(valueBytes);
               break;
            case 3:
               shortBytes = new byte[2];
               System.arraycopy(data, offset, shortBytes, 0, shortBytes.length);
               offset += shortBytes.length;
               // Type 3 is a 2-byte length followed by that many UTF-8 bytes, e.g. length 5 then
               // the five bytes of "hello"; if decoding fails the entry stays null, but offset has
               // already moved past the bytes.
               int length = MainCanvas.bytesToShort(shortBytes);
               valueBytes = new byte[length];
               System.arraycopy(data, offset, valueBytes, 0, valueBytes.length);
               offset += valueBytes.length;
               try {
                  this.argStrings[block][arg] = new String(valueBytes, "utf-8");
               } catch (UnsupportedEncodingException e) {
                  ;
               }
            }
         }
      }

   }

   public final int getValue(int target, int slot) {
      // target 0 reads a local slot, anything else the shared counter at that slot.
      return target == 0?this.variables[slot]:MainCanvas.counters[slot];
   }

   // target 0 works on the local variables, anything else on the global counters
   public final void operate(int target, int slot, int op, int operand) {
      if(target == 0) {
         // Ops 0 to 6 set, add, subtract, multiply, divide, and, or; ops 8 to 13 replace the slot
         // with 1 if the comparison of slot against operand holds, else 0, e.g. slot value 3 with
         // op 10 and operand 5 becomes 1; op 14 stores the negated operand; any other op changes
         // nothing. Op 4 with operand 0 throws ArithmeticException.
         switch(op) {
         case 0:
            this.variables[slot] = operand;
            break;
         case 1:
            this.variables[slot] += operand;
            break;
         case 2:
            this.variables[slot] -= operand;
            break;
         case 3:
            this.variables[slot] *= operand;
            break;
         case 4:
            this.variables[slot] /= operand;
            break;
         case 5:
            this.variables[slot] &= operand;
            break;
         case 6:
            this.variables[slot] |= operand;
            break;
         case 7:
            // This toggle only flips 0 and 1; any other value is left as it is.
            if(this.variables[slot] == 0) {
               this.variables[slot] = 1;
            } else if(this.variables[slot] == 1) {
               this.variables[slot] = 0;
            }
            break;
         case 8:
            if(this.variables[slot] == operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 9:
            if(this.variables[slot] != operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 10:
            if(this.variables[slot] < operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 11:
            if(this.variables[slot] > operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 12:
            if(this.variables[slot] <= operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 13:
            if(this.variables[slot] >= operand) {
               this.variables[slot] = 1;
            } else {
               this.variables[slot] = 0;
            }
            break;
         case 14:
            this.variables[slot] = -operand;
         }
      } else {
         switch(op) {
         case 0:
            // Same op table as the local branch, applied to the shared counters.
            MainCanvas.counters[slot] = operand;
            break;
         case 1:
            MainCanvas.counters[slot] += operand;
            break;
         case 2:
            MainCanvas.counters[slot] -= operand;
            break;
         case 3:
            MainCanvas.counters[slot] *= operand;
            break;
         case 4:
            MainCanvas.counters[slot] /= operand;
            break;
         case 5:
            MainCanvas.counters[slot] &= operand;
            break;
         case 6:
            MainCanvas.counters[slot] |= operand;
            break;
         case 7:
            // Here 0 becomes 1 and any other value becomes 0.
            if(MainCanvas.counters[slot] == 0) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 8:
            if(MainCanvas.counters[slot] == operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 9:
            if(MainCanvas.counters[slot] != operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 10:
            if(MainCanvas.counters[slot] < operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 11:
            if(MainCanvas.counters[slot] > operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 12:
            if(MainCanvas.counters[slot] <= operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 13:
            if(MainCanvas.counters[slot] >= operand) {
               MainCanvas.counters[slot] = 1;
            } else {
               MainCanvas.counters[slot] = 0;
            }
            break;
         case 14:
            MainCanvas.counters[slot] = -operand;
         }
      }

   }

   public final int getArgValue(int arg) {
      // Type 1 treats the stored number as a local slot index, type 0 as the literal value, and
      // every other type as a global counter index; e.g. type 1 with "4" returns variables[4],
      // while type 0 with "4" returns 4.
      return (this.argTypes[this.currentBlock][arg] & 127) == 1?this.variables[Integer.parseInt(this.argStrings[this.currentBlock][arg])]:((this.argTypes[this.currentBlock][arg] & 127) == 0?Integer.parseInt(this.argStrings[this.currentBlock][arg]):MainCanvas.counters[Integer.parseInt(this.argStrings[this.currentBlock][arg])]);
   }

   public final int getArgType(int arg) {
      // Returns the raw type byte with its top bit, unlike getArgValue, which masks it off.
      return this.argTypes[this.currentBlock][arg];
   }

   public final String getArgString(int arg) {
      return this.argStrings[this.currentBlock][arg];
   }

   private void inheritParent() {
      // Without a parent, variables start at 0 and their strings at null.
      if(this.parent != null) {
         for(int i = 0; i < 21; ++i) {
            this.variables[i] = this.parent.variables[i];
            this.variableStrings[i] = this.parent.variableStrings[i];
         }
      }

   }
}
