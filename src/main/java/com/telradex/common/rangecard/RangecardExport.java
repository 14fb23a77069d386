package com.telradex.common.rangecard;

import com.telradex.common.model.Environment;
import com.telradex.common.model.GunProfile;
import com.telradex.common.model.Solution;
import com.telradex.common.units.FieldFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What a rangecard export contains: a title, the parameter block, the columns and one row per
 * solution, with the profile and environment they were computed for.
 */
public class RangecardExport {
    public String title;
    public GunProfile profile;
    public Environment environment;
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<Solution> solutionList = new ArrayList<>();
    /**
     * When set, unit labels are written in upper case.
     */
    public boolean capitalizeUnits = false;

    public RangecardExport(String title, GunProfile profile, Environment environment) {
        this.title = title;
        this.profile = profile;
        this.environment = environment;
    }

    /**
     * The text of one cell: type 26 columns read a string field of Solution as is, the others
     * format a double field. A missing or inaccessible field gives "".
     */
    public String getField(Solution solution, RangecardColumn col) {
        try {
            Field field = Solution.class.getDeclaredField(col.fieldName);
            if (col.fieldType == 26) {
                Object value = field.get(solution);
                return value == null ? "" : value.toString();
            }
            return FieldFormatter.Format(field.getDouble(solution), col.fieldType);
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            return "";
        }
    }
}
