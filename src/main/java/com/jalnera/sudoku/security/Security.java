/*
 * Rebuilds a Base64 value at run time from string pieces kept in two nested classes. Shifrofka and
 * Xitrost each join fixed literals with their own static parts in a set order to form one Base64
 * text. HandlerUtility decodes both texts, XORs the second byte array with the first, which serves
 * as a repeating key, and re-encodes the result. getBase is the only public entry point and redoes
 * this work on each call.
 */
package com.jalnera.sudoku.security;

import android.util.Base64;

/**
 * Simple obfuscation information
 */
public final class Security {

   static final class Shifrofka{

       private static String part1 = " string. It i";

       private static String part2 = "ewhat lo";


       private static String part3 = "uld be, to be s";


       static String getShifr(){
           // The order of the appends matters: any reordering changes the decoded key bytes and so
           // every result byte.
           StringBuilder builder = new StringBuilder("This is a security");
           builder.append(part1).append("s som");
           builder.append(part2).append("ng, as it sho");
           builder.append(part3).append("equire :-)");

           return builder.toString();
       }

    }

    static final class Xitrost{

        private static String part1 = "u7mmgY5isUurezjbP1imAKu";

        
        private static String part2 = "hWEc0GDuXiWGvPK6cEoPItMOHNPuJY/osFYoquge5PTe4Lse4s";


        private static String part3 = "4e180sS9YVwpo2bEKICC5CNSP2dM+UpNfw/B1vfhXAAIq+FKuAHvLAVB3PWApZt1om";

        static String getXitrost(){
            StringBuilder builder = new StringBuilder("fpkzusuqcOEtwlpb");
            builder.append(part1).append("oRK4gW5m0aX5sMq9vgJvIyJWW9");
            builder.append(part2).append("QHe9nslrD5ZXUhi20LDKgA+jm/aez+PsqY7");
            builder.append(part3);

            return builder.toString();
        }
    }

    static final class HandlerUtility{

         static String getUtilityA(){
            String strA = Shifrofka.getShifr();
            byte[] utilityA = Base64.decode(strA, Base64.NO_WRAP);

            String strB = Xitrost.getXitrost();
            byte[] utilityB = Base64.decode(strB, Base64.NO_WRAP);
            // The result always has the length of the Xitrost bytes, however long the key is.
            byte[] result = new byte[utilityB.length];

            // XOR the obfuscated value with the repeating key bytes
            for(int i = 0; i < utilityB.length; i++){
                // i % utilityA.length cycles through the key: with a 3-byte key, index 4 uses key
                // byte 1.
                result[i] = (byte)(utilityB[i] ^ utilityA[i % utilityA.length]);
            }

             String my = Base64.encodeToString(result, Base64.NO_WRAP);
             return my;
        }
    }

    /**
     * @return the de-obfuscated base value, Base64 encoded
     */
    public static final String getBase(){
        // No result is cached, so each call decodes, XORs and encodes again.
        return HandlerUtility.getUtilityA();
    }
}
