/*
 * Callback that receives a task's result value after the task succeeds.
 */
package app.tasks;

public interface OnSuccessListener<ResultT> {

  void onSuccess(ResultT result);
}
