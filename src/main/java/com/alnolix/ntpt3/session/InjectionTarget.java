/*
 * Maps numeric codes to the kind of device that receives injected keys.
 */
package com.alnolix.ntpt3.session;

public enum InjectionTarget
{
    TERMINAL(1),
    PINPAD(2),
    PINPAD_MISSING(3),
    ;

    private int code = 0;

    InjectionTarget(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return this.code;
    }

    /**
     * Unknown codes such as 0 or 4 fall back to TERMINAL instead of null, unlike the lookups in
     * ExecutionStatus and FileCompressionType.
     */
    public static InjectionTarget getInjectionTargetByCode(int code)
    {
        for (InjectionTarget val : InjectionTarget.values())
        {
            if (val.getCode() == code)
            {
                return val;
            }
        }

        return InjectionTarget.TERMINAL;
    }
}
