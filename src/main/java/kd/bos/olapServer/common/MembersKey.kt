/*
 * Composite key over an array of member names, with bounds-checked access and element-by-element
 * equality and hashing for use as a map key.
 */
package kd.bos.olapServer.common

import kd.bos.olapServer.tools.Res

class MembersKey(private val keys:Array<String>)  {
    fun getKey(index:Int):String{
        if(index<0){
            throw Res.getRuntimeException(Res.MembersKeyException_1, index);
        }
        if(index>=keys.size){
            throw Res.getIndexOutOfBoundsException(Res.MembersKeyException_2,keys.size,index);
        }
        return keys[index];
    }

    val count:Int get()=keys.size;
    override fun hashCode(): Int {
        if(keys.isEmpty()) return 0;
        var hash=1;
        keys.forEach {
            // Adds to the running hash instead of assigning it, so for the key ["a"] (hash 97) the
            // result is 1 + 31*1 + 97 = 129.
            hash+=31*hash+it.hashCode();
        }
        return hash;
    }

    override fun equals(other: Any?): Boolean {
        if(other is MembersKey) {
            if (other.keys.size != keys.size) return false;
            return (0 until keys.size).none { keys[it] != other.keys[it] };
        }
        return false;
    }
}
