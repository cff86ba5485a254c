/*
 * Array and list helpers: one rewrites each element of an array through a caller-supplied
 * function, the other joins strings with commas.
 */
package com.garmevel.elog.core.api.util;

import java.util.List;

public class ElogArrayUtil {



    public static <T> T[] modifyElement(T[] oldArray,ModifyFun<T> modifyFun){
        int size = oldArray.length;
        // newArray is the same reference as oldArray, so the input array is overwritten in place
        // and that same array is returned.
        T[] newArray = oldArray;
        for(int i =0; i<size;i++){
            T t = oldArray[i];
            T newT = modifyFun.doModify(t);
            newArray[i]=newT;
        }
        return newArray;
    }

    /**
     * 将String list使用','分隔,拼成字符串
     */
    public static final String toStringByComma(List<String> stringList){
        StringBuilder stringBuilder = new StringBuilder("");
        for(String str : stringList){
            // The comma test looks at the builder's length, not at the element index, so an empty
            // first string yields no leading comma: ["", "a"] becomes "a" and ["a", "b"] becomes
            // "a,b". An empty list returns "", and a null element is appended as "null".
            if(stringBuilder.length()!=0){
                stringBuilder.append(",");
            }
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }


    /**
     * Per-element function for modifyElement; its result replaces the element at the same index.
     */
    public interface ModifyFun<T>{

        T doModify(T t);
    }

}
