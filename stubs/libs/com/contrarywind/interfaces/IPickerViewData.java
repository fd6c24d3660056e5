// Stand-in for Android-PickerView 4.x's wheel data (not served here): an item that gives the text
// the picker shows for it (other items show their toString()).
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
