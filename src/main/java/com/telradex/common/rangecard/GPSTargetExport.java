package com.telradex.common.rangecard;

import com.telradex.common.model.GPSTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Like RangecardExport, but each row is a GPS target. Column field names read the target, or its
 * solution with a "solution." prefix.
 */
public class GPSTargetExport {
    public String title = "";
    public List<RangecardParameter> parameters = new ArrayList<>();
    public List<RangecardColumn> columns = new ArrayList<>();
    public List<GPSTarget> solutionList = new ArrayList<>();
    /**
     * When set, unit labels are written in upper case.
     */
    public boolean capitalizeUnits = false;
}
