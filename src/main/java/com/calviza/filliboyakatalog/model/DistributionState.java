/*
 * Maps the three distribution states to lowercase string forms and parses those forms back
 * case-insensitively.
 */
package com.calviza.filliboyakatalog.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");
    private String _name;
    private DistributionState(String name){
        _name = name;
    }
    @Override
    public String toString(){
        return _name;
    }
    /**
     * Example: "Test" returns TEST. Null or an unmatched string throws IllegalArgumentException.
     */
    public static DistributionState fromString(String s){
        if(s != null){
            for(DistributionState check : DistributionState.values()){
                if(s.equalsIgnoreCase(check.toString())){
                    return check;
                }
            }
        }
        throw new IllegalArgumentException("Unknown state");
    }
}
