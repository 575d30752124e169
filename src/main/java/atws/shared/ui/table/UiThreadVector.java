/*
 * ItemList whose mutators, single and bulk, each call BaseUIUtil.checkUiThread before delegating
 * to the superclass. createFactory hands out a factory that builds these lists wherever a
 * FactoryHolder.Factory is taken.
 */
package atws.shared.ui.table;

import atws.shared.util.BaseUIUtil;

import java.util.Collection;

import app.model.FactoryHolder;
import app.model.ItemList;
import utils.PipeVector;

/**
 * List whose modifications are checked to run on the UI thread.
 */
public class UiThreadVector extends ItemList {
 
 @Override
 public boolean add(Object element) {
  BaseUIUtil.checkUiThread();
  return super.add(element);
 }
 
 /**
  * Overrides marked synchronized hold this list's monitor during both the check and the delegated
  * call; the unsynchronized ones do not.
  */
 @Override
 public synchronized boolean addAll(Collection collection) {
  BaseUIUtil.checkUiThread();
  return super.addAll(collection);
 }
 
 @Override
 public boolean remove(Object element) {
  BaseUIUtil.checkUiThread();
  return super.remove(element);
 }
 
 @Override
 public void add(int index, Object element) {
  BaseUIUtil.checkUiThread();
  super.add(index, element);
 }
 
 @Override
 public synchronized boolean addAll(int index, Collection collection) {
  BaseUIUtil.checkUiThread();
  return super.addAll(index, collection);
 }
 
 @Override
 public synchronized Object remove(int index) {
  BaseUIUtil.checkUiThread();
  return super.remove(index);
 }
 
 /**
  * Each create call returns a new UiThreadVector.
  */
 public static FactoryHolder.Factory createFactory() {
  return new FactoryHolder.Factory() {
   @Override
   public ItemList create() {
    return new UiThreadVector();
   }
  };
 }
 
 /**
  * addAll2 takes a PipeVector and passes the same check as the standard bulk adds.
  */
 @Override
 public void addAll2(PipeVector collection) {
  BaseUIUtil.checkUiThread();
  super.addAll2(collection);
 }
 
 @Override
 public synchronized void addElement(Object element) {
  BaseUIUtil.checkUiThread();
  super.addElement(element);
 }
 
 @Override
 public void clear() {
  BaseUIUtil.checkUiThread();
  super.clear();
 }
 
 @Override
 public synchronized void insertElementAt(Object element, int index) {
  BaseUIUtil.checkUiThread();
  super.insertElementAt(element, index);
 }
 
 @Override
 public synchronized boolean removeAll(Collection collection) {
  BaseUIUtil.checkUiThread();
  return super.removeAll(collection);
 }
 
 @Override
 public synchronized void removeAllElements() {
  BaseUIUtil.checkUiThread();
  super.removeAllElements();
 }
 
 @Override
 public synchronized boolean removeElement(Object element) {
  BaseUIUtil.checkUiThread();
  return super.removeElement(element);
 }
 
 @Override
 public synchronized void removeElementAt(int index) {
  BaseUIUtil.checkUiThread();
  super.removeElementAt(index);
 }
 
 /**
  * Range removal passes the same check as single removals.
  */
 @Override
 public void removeRange(int fromIndex, int toIndex) {
  BaseUIUtil.checkUiThread();
  super.removeRange(fromIndex, toIndex);
 }
 
 @Override
 public synchronized boolean retainAll(Collection collection) {
  BaseUIUtil.checkUiThread();
  return super.retainAll(collection);
 }
 
 @Override
 public synchronized Object set(int index, Object element) {
  BaseUIUtil.checkUiThread();
  return super.set(index, element);
 }
 
 @Override
 public synchronized void setElementAt(Object element, int index) {
  BaseUIUtil.checkUiThread();
  super.setElementAt(element, index);
 }
 
 /**
  * setSize changes the contents as well, so it passes the same check as the other mutators.
  */
 @Override
 public synchronized void setSize(int newSize) {
  BaseUIUtil.checkUiThread();
  super.setSize(newSize);
 }
 
}
