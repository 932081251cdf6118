/*
 * Drives TableListFragment's sections from an enum. Each constant is one section, found by
 * ordinal, and its TableEnumInterface methods supply that section's row ids and data flag.
 * Subclasses override the enum-typed sectionData and sectionIsHide, because the int versions are
 * final here.
 */
package com.dm.mmc.common;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public abstract class TableEnumSectionFragment<T extends Enum<T> & TableEnumInterface<T>> extends TableListFragment {

    protected T[] enumValues;

    public TableEnumSectionFragment(CommonListActivity parentActivity) {
        super(parentActivity);
        initEnumValues();
    }

    public TableEnumSectionFragment(CommonListActivity parentActivity, RefreshRequestHandler handler) {
        super(parentActivity, handler);
        initEnumValues();
    }

    /**
     * Runs from the constructors, so enumValues is ready before any fill. getEnumConstants returns
     * declaration order, which keeps each array index equal to the constant's ordinal.
     */
    private void initEnumValues() {
        enumValues = getParameterType().getEnumConstants();
    }

    /**
     * Reads the type argument from the runtime class's direct superclass. The concrete subclass
     * must therefore extend this class with a real enum type, such as
     * TableEnumSectionFragment<MySection>; otherwise the cast fails.
     */
    private Class<T> getParameterType() {
        Type gennericType = this.getClass().getGenericSuperclass();
        ParameterizedType genericParameterizedType = (ParameterizedType) gennericType;
        @SuppressWarnings("unchecked")
        Class<T> furtherType = (Class<T>) genericParameterizedType.getActualTypeArguments()[0];
        return furtherType;
    }

    /**
     * Sections run from 0 to length-1 and so match every ordinal. An out-of-range section falls
     * back to the first constant.
     */
    protected T sectionOfEnum(int section) {
        for (T anEnum : enumValues) {
            if (anEnum.ordinal() == section) {
                return anEnum;
            }
        }

        return enumValues[0];
    }

    @Override
    protected final int getSectionNum() {
        return enumValues.length;
    }

    @Override
    protected final int[] sectionIds(int section) {
        return sectionOfEnum(section).idsOfSection();
    }

    @Override
    protected final boolean sectionIsData(int section) {
        return sectionOfEnum(section).sectionIsData();
    }

    @Override
    protected final List<? extends ListItem> sectionData(int section) {
        return sectionData(sectionOfEnum(section));
    }

    @Override
    protected final boolean sectionIsHide(int section) {
        return sectionIsHide(sectionOfEnum(section));
    }

    protected List<? extends ListItem> sectionData(T sectionEnum) {
        return null;
    }

    protected boolean sectionIsHide(T sectionEnum) {
        return false;
    }
}
