package com.SoldeBex.Tools;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Tools_ByteArray is a collection of static methods for manipulating byte arrays 
 * as containers of binary encodings of various data types.
 */
public class Tools_ByteArray
{ 
   /**
    * Populates a float array from a SHORT byte array, with a given SHORT array byte order.
   * @param inputByteOrder byte order which the SHORTs are encoded in
   * @param SHORTArray byte array which we wish to parse for FLOAT values
   * @param floatArray float array which will be populated
   */
   public static void populateFloatUsingShort(ByteOrder inputByteOrder,
                                              byte[] SHORTArray,
                                              float[] floatArray)
   throws Exception
   {
      // Delegates with byteOffset 0. The overload has already passed any failure to
      // ExceptionMonitor.add, so a rethrown exception is added a second time here before it
      // reaches the caller.
      try
      {
         populateFloatUsingShort(inputByteOrder,SHORTArray,0,floatArray);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Populates a float array from a SHORT byte array, with a given SHORT array byte order,
    * and an integer lag.
   * @param inputByteOrder byte order which the SHORTs are encoded in
   * @param SHORTArray byte array which we wish to parse for FLOAT values
   * @param byteOffset byte integer lag where reading begins
   * @param floatArray float array which will be populated
   */
   public static void populateFloatUsingShort(ByteOrder inputByteOrder,
                                              byte[] SHORTArray,
                                              int byteOffset,
                                              float[] floatArray)
   throws Exception
   {
      try
      {
         int len;
         int i;
         final int elemSiz = Short.BYTES; //two bytes per short
         // The count comes from the whole input length, not the length minus byteOffset. So
         // byteOffset + 2*lenSafe must stay within SHORTArray, or the copy loop throws
         // ArrayIndexOutOfBoundsException, which is logged and rethrown.
         int lenFloat = SHORTArray.length/elemSiz;
         int lenSafe = Math.min(floatArray.length,lenFloat);
         // Entries the input cannot fill are set to 0. Example: 10 floats from 12 bytes gives
         // lenSafe 6, so entries 6..9 become 0.
         for(i=lenSafe;i<floatArray.length;i++)
            floatArray[i] = 0.0f;
         
         len = lenSafe*elemSiz;
      
      
         ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0,len);
         // The order decides how each byte pair is combined, so it has to be set before any
         // getShort.
         byteBuffer.order(inputByteOrder);
         byteBuffer.rewind();
      
         // Bytes go straight into the buffer's backing array. This moves no position, and the
         // rewind below makes reads start at the first copied byte.
         byte[] buff = byteBuffer.array();
         for(i=0;i<len;i++)
            buff[i] = SHORTArray[i+byteOffset];
            	
      
         byteBuffer.rewind();
      
         // getShort is signed, so results run from -32768 to 32767, and every such value is exact
         // as a float.
         for(i=0;i<lenSafe;i++)
            floatArray[i] = byteBuffer.getShort();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Populates a float array from a IEEE byte array, with a given IEEE array byte order.
   * @param inputByteOrder byte order which the IEEE floats are encoded in
   * @param IEEEArray byte array which we wish to parse for FLOAT values
   * @param floatArray float array which will be populated
   */
   public static void populateFloatUsingIEEE(ByteOrder inputByteOrder,
                                             byte[] IEEEArray,
                                             float[] floatArray)
   throws Exception
   {
      try
      {
         // Delegates with byteOffset 0. As with the SHORT reader, a failure is added to
         // ExceptionMonitor by both overloads.
         populateFloatUsingIEEE(inputByteOrder,IEEEArray,0,floatArray);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Populates a float array from a IEEE byte array, with a given IEEE array byte order,
    * and an integer lag.
   * @param inputByteOrder byte order which the IEEE floats are encoded in
   * @param IEEEArray byte array which we wish to parse for FLOAT values
   * @param byteOffset byte integer lag where reading begins
   * @param floatArray float array which will be populated
   */
   public static void populateFloatUsingIEEE(ByteOrder inputByteOrder,
                                             byte[] IEEEArray,
                                             int byteOffset,
                                             float[] floatArray)
   throws Exception
   {
      try
      {
         int len;
         int i;
         final int elemSiz = Float.BYTES; //four bytes per float
         // As in the SHORT reader, the count ignores byteOffset, so byteOffset + 4*lenSafe must
         // not pass the end of IEEEArray.
         int lenFloat = IEEEArray.length/elemSiz;
         int lenSafe = Math.min(floatArray.length,lenFloat);
         for(i=lenSafe;i<floatArray.length;i++)
            floatArray[i] = 0.0f;
         
         len = lenSafe*elemSiz;
      
      
         ByteBuffer byteBuffer = ByteBuffer_Shared.buffer(0,len);
         byteBuffer.order(inputByteOrder);
         byteBuffer.rewind();
      
         byte[] buff = byteBuffer.array();
         for(i=0;i<len;i++)
            buff[i] = IEEEArray[i+byteOffset];
            	
      
         byteBuffer.rewind();
      
         // Each getFloat consumes four bytes in the order set above. NaN and infinity bit patterns
         // are copied as they are.
         for(i=0;i<lenSafe;i++)
            floatArray[i] = byteBuffer.getFloat();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Extracts a single float from an input byte array assumed to contain IBM float binary 
    * encoding from a given byte integer lag of the byte array.
    * @param IBMArray byte array to be parsed
    * @param inputArrayIndex byte integer lag where reading begins
    * @return single float, converted from IBM representation
    */
   public static float extractFloatUsingIBM(byte[] IBMArray, int inputArrayIndex)
   throws Exception
   {
      try
      {
         // IBM layout: 1 sign bit, a 7-bit exponent biased by Beta (64) in base Alpha (16), and a
         // 24-bit fraction scaled by Exp24 (2^24). The array must hold at least inputArrayIndex +
         // 4 bytes.
         final double Alpha = 16.0; 
         final double Beta = 64.0;
         final double Exp24 = 16777216.0;
      
         byte byte1=IBMArray[inputArrayIndex+0];
         byte byte2=IBMArray[inputArrayIndex+1];
         byte byte3=IBMArray[inputArrayIndex+2];
         byte byte4=IBMArray[inputArrayIndex+3];
      
         // Masking and adding 128 for a negative byte gives the unsigned value 0..255. For
         // example, byte -62 becomes 66 + 128 = 194.
         int intVal1=(byte1&127);
         if(byte1<0) intVal1+=128;
      
         int intVal2=(byte2&127);
         if(byte2<0) intVal2+=128;
      
         int intVal3=(byte3&127);
         if(byte3<0) intVal3+=128;
      
         int intVal4=(byte4&127);
         if(byte4<0) intVal4+=128;
      
         byte sign = (byte) ((intVal1 & 0x80) >> 7);  //length 1 for sign construction
         int exponent = intVal1 & 0x7F;               //length 7 for exponent construction
      
         // At most 16777215, so the int shifts cannot overflow.
         long fraction = (intVal2 << 16) + (intVal3 << 8) + intVal4;  //length 24 for fraction
      	  
      
         // Gives a fraction in [0, 1). Example: bytes 0x41 0x10 0x00 0x00 give exponent 65 and
         // fraction 1048576/2^24 = 0.0625, so the result is 0.0625 * 16^(65-64) = 1.0.
         double mantissa=(fraction/Exp24);
         double signFactor=1.0;
      
         if(sign==0)
            signFactor=1.0;
         else
            signFactor=-1.0;
      
         // Only the all-zero pattern returns early. A zero fraction with any other sign or
         // exponent still gives zero through the product, negative zero when the sign is set.
         // Exponents too large for float become infinity in the cast, and are returned as they
         // are.
         boolean isZero = sign == 0 && exponent == 0 && fraction == 0l;
         if(isZero) return 0.0f;
         else return (float) (signFactor*mantissa*Math.pow(Alpha,(exponent-Beta)));
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Populates a float array from an input byte array assumed to contain IBM float binary 
    * encodings.
      * <br>&nbsp;
   * <br>The parse starts at the beginning of the input byte array.
      * <br>&nbsp;
    * @param IBMArray byte array to be parsed
    * @param floatArray float array to be populated
    */
   public static void populateFloatUsingIBM(byte[] IBMArray, float[] floatArray)
   throws Exception
   {
      try
      {
         populateFloatUsingIBM(IBMArray,0,floatArray);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Populates a float array from an input byte array beginning at a 
    * specified byte integer lag of the input byte array is assumed 
    * to contain IBM float binary encodings.
      * <br>&nbsp;
    * @param IBMArray byte array to be parsed
    * @param byteOffset byte integer lag where reading begins
    * @param floatArray float array to be populated
    */
   public static void populateFloatUsingIBM(byte[] IBMArray, int byteOffset, float[] floatArray)
   throws Exception
   {
      try
      {
         final double Alpha = 16.0; 
         final double Beta = 64.0;
         final double Exp24 = 16777216.0;
      
         int inputArrayIndex = 0;
         int i=0;
         int numFunky = 0;
         // As in the other readers, the count uses the full length and ignores byteOffset, so
         // byteOffset + 4*lenSafe must fit in IBMArray.
         int arrayLen=IBMArray.length/4;
         int lenSafe = Math.min(floatArray.length,arrayLen);
         for(int j=lenSafe;j<floatArray.length;j++)
            floatArray[j] = 0.0f;
      
         inputArrayIndex = byteOffset;
         for(i=0;i<lenSafe;i++)
         {
            byte byte1=IBMArray[inputArrayIndex+0];
            byte byte2=IBMArray[inputArrayIndex+1];
            byte byte3=IBMArray[inputArrayIndex+2];
            byte byte4=IBMArray[inputArrayIndex+3];
         
            int intVal1=(byte1&127);
            if(byte1<0) intVal1+=128;
         
            int intVal2=(byte2&127);
            if(byte2<0) intVal2+=128;
         
            int intVal3=(byte3&127);
            if(byte3<0) intVal3+=128;
         
            int intVal4=(byte4&127);
            if(byte4<0) intVal4+=128;
         
            byte sign = (byte) ((intVal1 & 0x80) >> 7);  //length 1 for sign construction
            int exponent = intVal1 & 0x7F;               //length 7 for exponent construction
         
            long fraction = (intVal2 << 16) + (intVal3 << 8) + intVal4;  //length 24 for fraction
            	  
         
            double mantissa=(fraction/Exp24);
            double signFactor=1.0;
         
            if(sign==0)
               signFactor=1.0;
            else
               signFactor=-1.0;
         
            boolean isZero = sign == 0 && exponent == 0 && fraction == 0l;
            if(!isZero)
            {
               float val = (float) (signFactor*mantissa*Math.pow(Alpha,(exponent-Beta)));
               // A value beyond float range becomes infinite and is not stored. That entry keeps
               // whatever the caller had in it, and only numFunky counts it.
               boolean funky = Float.isInfinite(val) || Float.isNaN(val);
               if(!funky)
                  floatArray[i]=val;
               else
                  ++numFunky;
            }
            else
               floatArray[i]=0.0f;
         
            // Step to the next 4-byte IBM word.
            inputArrayIndex+=4;
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Converts a float array to an IBM representation.
      * @param outputArray byte array containing IBM represented values, resulting from parse
      * @param floatArray float array to be converted to IBM representation
      * @param n maximum number of values to convert
   */
   public static void convertFloatToIBM(byte[] outputArray, float[] floatArray, int n)
   throws Exception
   {
      // outputArray must hold 4*k bytes. Value i goes to bytes 4i..4i+3 with sign and exponent at
      // 4i, the layout extractFloatUsingIBM reads.
      try
      {
         final double Exp24 = 16777216.0;   //2^24
      
         int k,value;
         k = Math.min(floatArray.length,n);
         for(int i=0;i<k;i++)
         {
            int arrayIndex = i*4;
            // Cleared first so that zeros, magnitudes up to 1e-30 and NaN (whose comparison is
            // false) all leave the all-zero IBM zero.
            outputArray[arrayIndex+0] = 0x0;
            outputArray[arrayIndex+1] = 0x0;
            outputArray[arrayIndex+2] = 0x0;
            outputArray[arrayIndex+3] = 0x0;
         
            float tempFloat = floatArray[i];
         
         
            if( Math.abs(tempFloat) > 1e-30f )
            {
               boolean sign = false;
               if(tempFloat<0.0f)
               {
                  sign = true;
                  tempFloat = -tempFloat;
               }
            
               // Picks the base-16 exponent so that x/16^(exponent-64) falls below 1, and the cast
               // truncates. Example: 100 gives log2 6.64, /4 = 1.66, +65 = 66.66, so exponent 66
               // and 100/256 = 0.390625.
               int exponent = (int) ((Math.log(tempFloat)/Math.log(2.0))/4+1+64.0);
            
               double tempDouble = (double) tempFloat/Math.pow(16.0,exponent-64);
            
               // Continuing the example, 0.390625 * 2^24 = 6553600 = 0x640000, so the bytes are
               // 0x42 0x64 0x00 0x00.
               value = (int) (Exp24*tempDouble);
            
               // byte3 is the lowest fraction byte. Each division by 256 brings the next byte
               // down.
               int byte3 = value & 0xFF;
               value = value/256;
               int byte2 = value & 0xFF;
               value = value/256;
               int byte1 = value & 0xFF;
               int byte0 = exponent;
            
               // The sign goes into the top bit of the first byte, above the 7-bit exponent.
               if(sign)
                  byte0 = byte0 + 128;
            
               //most significant byte (sign and exponent) is written first
               outputArray[arrayIndex + 3] = (byte) (convertInt(byte3));
               outputArray[arrayIndex + 2] = (byte) (convertInt(byte2));
               outputArray[arrayIndex + 1] = (byte) (convertInt(byte1));
               outputArray[arrayIndex] = (byte) (convertInt(byte0));
            }
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         throw ex;
      }
   }

   /**
    * Converts an unsigned integer to a signed integer.
    * @param v unsigned integer to be converted
    * @return converted value
    */
   public static int convertInt(int v)
   {
      try
      {
         // Maps 0..255 to the signed byte with the same bits. For example, 200 becomes -(256-200)
         // = -56, which is 0xC8. Inputs are expected in 0..255.
         if(v<128)
            return (byte) v;
         else
            return -(byte) (256-v);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
         return 0;
      }
   }
}//end of Tools_ByteArray class
