package fm;

import java.util.ArrayList;
import java.util.Collections;

// ArrayList helpers in the list style the library is written in.
public class ArrayListExtensions
{
    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        Collections.addAll(list, items);
    }

    public static <T> int getCount(ArrayList<T> list)
    {
        return list.size();
    }

    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    public static <T> void removeAt(ArrayList<T> list, int index)
    {
        list.remove(index);
    }
}
