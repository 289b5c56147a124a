package valmeMex.valmeMex.generic;

// A Runnable that carries a parameter set before it runs.
public abstract class RunnableWithParam<T> implements Runnable {

    /**
     * Stays null until setParam is called, so set it before run.
     */
    protected T mParam;

    public void setParam(T param) {
        mParam = param;
    }

}
