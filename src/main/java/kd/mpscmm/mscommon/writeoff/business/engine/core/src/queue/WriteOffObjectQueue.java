/*
 * Holds one bill's write-off candidates in order and hands them out to matching. Each candidate's
 * signed quantity from WriteOffObjectManager.getLogicWriteOffNumber decides whether it counts as
 * red (negative) or blue (positive) and drives the quantity-based takes. pollQueue and
 * pollQueueByCount move whole heads into a new queue, and when a head exceeds what is still needed
 * they split it, cloning the planned part and leaving the reduced remainder in place. sortConfigs
 * and billConfig matter only to sort, and schemeContextConfig only to getSumWriteOffNumber and to
 * queues spawned from this one.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.WriteOffComparator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WriteOffObjectQueue implements IQueueSortable {

    /**
     * The head is the next object to be taken; every peek, poll and split works from the front.
     */
    private LinkedList<WriteOffObjectBase> candidates;

    /**
     * 核销单据排序配置项
     */
    private List<BillSortConfig> sortConfigs;

    private SchemeContextConfig schemeContextConfig;

    private WriteOffBillConfig billConfig;

    /**
     * Leaves all three configs null; sort and getSumWriteOffNumber read them once candidates
     * exist.
     */
    public WriteOffObjectQueue() {
        candidates = new LinkedList<>();
    }

    public WriteOffObjectQueue(List<BillSortConfig> sortConfigs,
        SchemeContextConfig schemeContextConfig, WriteOffBillConfig billConfig) {
        candidates = new LinkedList<>();
        this.sortConfigs = sortConfigs;
        this.schemeContextConfig = schemeContextConfig;
        this.billConfig = billConfig;
    }

    @Override
    public boolean isEmpty() {
        return candidates.isEmpty();
    }

    @Override
    public void sort() {
        List<BillSortConfig> sortList = null;
        // Keeps only configs whose sort bill type equals this bill's alias; billConfig is read
        // only when there are candidates.
        if (candidates.size() > 0) {
            // 单据标识
            String billTypeKey = billConfig.getBillAlias();
            // 选取指定单据的排序配置项
            sortList = this.sortConfigs.stream().filter(n -> n.getSortBillTypeKey().equals(billTypeKey)).collect(Collectors.toList());
        }

        // 需要排序项
        if (sortList != null && sortList.size() > 0) {
            // 按排序配置顺序排序
            Comparator<WriteOffObjectBase> writeOffComparator =
                new WriteOffComparator(sortList.get(0));
            // Comparators chain in config order, so the first matching config is the primary key
            // and later ones only break ties.
            for (int i = 1; i < sortList.size(); i++) {
                BillSortConfig sortField = sortList.get(i);
                writeOffComparator = writeOffComparator.thenComparing(new WriteOffComparator(sortField));
            }
            candidates.sort(writeOffComparator);
        }
    }

    @Override
    public int size() {
        return candidates.size();
    }

    @Override
    public BigDecimal getSumWriteOffNumber() {
        // Returns Integer.MAX_VALUE as soon as any candidate is whole while the scheme is whole,
        // standing for an unlimited amount; otherwise sums signed quantities, e.g. 5 and an
        // inverted 2 give 3.
        BigDecimal sum = BigDecimal.ZERO;
        for (WriteOffObjectBase candidate : candidates) {
            // 已整单核销,且 用户选择了整单核销    MaxValue
            if (candidate.getWhole() && schemeContextConfig.isWhole()) {
                return BigDecimal.valueOf(Integer.MAX_VALUE);
            }
            sum = sum.add(WriteOffObjectManager.getLogicWriteOffNumber(candidate));
        }
        return sum;
    }

    @Override
    public void add(WriteOffObjectBase writeOffObject) {
        candidates.add(writeOffObject);
    }

    @Override
    public void addAll(Collection<? extends WriteOffObjectBase> writeOffObjects) {
        candidates.addAll(writeOffObjects);
    }

    /**
     * Finds the object by equals, removes it and reinserts it at the same index, so an object
     * changed in place keeps its position.
     */
    @Override
    public synchronized void update(WriteOffObjectBase writeOffObject) {
        // 先记录key索引
        int index = candidates.indexOf(writeOffObject);
        // 删除原对象
        candidates.remove(writeOffObject);
        // 更新后的对象放原对象位置
        candidates.add(index, writeOffObject);
    }

    @Override
    public WriteOffObjectBase peek() {
        return candidates.peek();
    }

    @Override
    public WriteOffObjectBase poll() {
        WriteOffObjectBase candidate = candidates.poll();
        // Only objects carrying an underlying write-off object are marked here; pollAll and the
        // whole-queue takes mark every object anyway.
        if (candidate != null && candidate.getWriteOffObject() != null) {
            // 无论审核状态，都设置已完成
            candidate.setWfComplete(true);
        }
        return candidate;
    }

    @Override
    public List<WriteOffObjectBase> pollAll() {
        // Drains from the head, so the result keeps queue order.
        List<WriteOffObjectBase> objects = new ArrayList<>(16);
        while (this.size() > 0) {
            WriteOffObjectBase planWriteOffObject = this.poll();
            objects.add(planWriteOffObject);
            planWriteOffObject.setWfComplete(true);
        }
        return objects;
    }

    @Override
    public List<WriteOffObjectBase> peekAll() {
        // Returns the live list, not a copy, so changes through it alter this queue.
        return candidates;
    }

    @Override
    public WriteOffObjectBase peekRedObject() {
        // First candidate in queue order with a negative signed quantity; zero quantities count as
        // neither red nor blue.
        for (WriteOffObjectBase candidate : candidates) {
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate)
                .compareTo(BigDecimal.ZERO) < 0) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public WriteOffObjectBase pollRedObject() {
        // Finds the index of the first negative candidate and removes by that index, leaving the
        // rest in order; null when none is red.
        WriteOffObjectBase writeOffObject = null;
        int index;
        for (index = 0; index < candidates.size(); index++) {
            WriteOffObjectBase candidate = candidates.get(index);
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate)
                .compareTo(BigDecimal.ZERO) < 0) {
                writeOffObject = candidate;
                break;
            }
        }
        if (writeOffObject != null) {
            candidates.remove(index);
        }
        return writeOffObject;
    }

    @Override
    public WriteOffObjectBase peekBlueObject() {
        for (WriteOffObjectBase candidate : candidates) {
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate)
                .compareTo(BigDecimal.ZERO) > 0) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public WriteOffObjectBase pollBlueObject() {
        // Same scan as pollRedObject but for positive quantities.
        WriteOffObjectBase writeOffObject = null;
        int index;
        for (index = 0; index < candidates.size(); index++) {
            WriteOffObjectBase candidate = candidates.get(index);
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate)
                .compareTo(BigDecimal.ZERO) > 0) {
                writeOffObject = candidate;
                break;
            }
        }
        if (writeOffObject != null) {
            candidates.remove(index);
        }
        return writeOffObject;
    }

    @Override
    public WriteOffObjectBase peekEquals(BigDecimal value) {
        // compareTo ignores scale, so 5 and 5.00 match.
        for (WriteOffObjectBase candidate : candidates) {
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate).compareTo(value)
                == 0) {
                return candidate;
            }
        }
        return null;
    }

    @Override
    public WriteOffObjectBase pollEquals(BigDecimal value) {
        // Removes the first candidate whose signed quantity equals value, e.g. value -2 matches an
        // inverted object storing 2.
        WriteOffObjectBase writeOffObject = null;
        int index;
        for (index = 0; index < candidates.size(); index++) {
            WriteOffObjectBase candidate = candidates.get(index);
            if (WriteOffObjectManager.getLogicWriteOffNumber(candidate).compareTo(value)
                == 0) {
                writeOffObject = candidate;
                break;
            }
        }
        if (writeOffObject != null) {
            candidates.remove(index);
        }
        return writeOffObject;
    }

    @Override
    public IWriteOffQueue pollQueue(boolean isWhole, BigDecimal needWriteOffNumber) {
        // A whole take empties this queue regardless of amount; otherwise only the needed amount
        // is taken.
        if (isWhole) {
            return pollQueueAll();
        } else {
            return pollQueue(needWriteOffNumber);
        }
    }

    @Override
    public void pollQueueByCount(IWriteOffQueue writeOffQueue, BigDecimal minWriteOffNumber) {

        if (this.size() > 0) {
            WriteOffObjectBase writeOffObject = this.peek();
            // Magnitudes are compared so the same rule serves red and blue heads.
            BigDecimal queueHeadWriteOffNumber =
                WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
            // 红或蓝
            int compare =
                minWriteOffNumber.abs().compareTo(queueHeadWriteOffNumber.abs());
            // Equal magnitudes move the head whole; if the head is smaller than the minimum
            // nothing is taken.
            if (compare == 0) {
                // 可全部放入
                WriteOffObjectBase planWriteOffObject = this.poll();
                planWriteOffObject.setWfComplete(true);
                writeOffQueue.add(planWriteOffObject);
            } else if (compare < 0) {
                // 减少队头数量并生成计划核销对象，返回队头数量+需求还需要核销的数量
                WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
                // Example: head 10, minimum 4: a clone carrying 4 goes to writeOffQueue, the head
                // is rewritten to 6 with its auxiliary values reduced by the clone's, and stays at
                // the front.
                BigDecimal returnWriteOffNumber = queueHeadWriteOffNumber.subtract(minWriteOffNumber);
                // 小于
                WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject,
                    minWriteOffNumber);
                writeOffQueue.add(planWriteOffObject);
                // setLogicWriteOffNumberNotAss flips the sign for inverted heads, so the signed
                // remainder is stored as a positive amount.
                WriteOffObjectManager.setLogicWriteOffNumberNotAss(writeOffObject, returnWriteOffNumber,
                    planWriteOffObject.getWriteOffValues());
                this.update(writeOffObject);
            }
            // 大于时不处理
        }

    }

    /**
     * 队列获取方法
     *
     * @param needWriteOffNumber 需要核销的数量
     * @return 取出的核销队列
     */
    public IWriteOffQueue pollQueue(BigDecimal needWriteOffNumber) {
        // The result queue has no sort configs or bill config but shares the scheme config, so its
        // getSumWriteOffNumber still honours the whole setting.
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue(new ArrayList<BillSortConfig>(1),
            this.schemeContextConfig, null);
        BigDecimal sumPolledNumber = BigDecimal.ZERO;
        while (this.size() > 0) {
            WriteOffObjectBase writeOffObject = this.peek();
            BigDecimal allowWriteOffNumber =
                WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
            // Takes heads whole while the running signed total stays within the needed magnitude;
            // e.g. heads 3, 4, 5 with need 10 take 3 and 4, reaching 7.
            if (sumPolledNumber.add(allowWriteOffNumber)
                .abs()
                .compareTo(needWriteOffNumber.abs())
                <= 0) {
                // 可全部放入
                WriteOffObjectBase planWriteOffObject = this.poll();
                writeOffQueue.add(planWriteOffObject);
                sumPolledNumber = sumPolledNumber.add(allowWriteOffNumber);
                planWriteOffObject.setWfComplete(true);
            } else {
                // When the total already equals the need nothing is split; otherwise, in the
                // example, 10 - 7 = 3 is cloned into the result and the head keeps 5 - 3 = 2.
                if (sumPolledNumber.abs().compareTo(needWriteOffNumber.abs()) != 0) {
                    // 减少队头数量并生成计划核销对象，返回队头数量+需求还需要核销的数量
                    BigDecimal planWriteOffNumber =
                        needWriteOffNumber.subtract(sumPolledNumber);
                    BigDecimal returnWriteOffNumber = allowWriteOffNumber.subtract(planWriteOffNumber);
                    // 新对象核销数量小于 本身数量的 正值，生成红蓝符合队列
                    WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
                    WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject,
                        planWriteOffNumber);
                    writeOffQueue.add(planWriteOffObject);
                    // 原对象扣减本次计划核销的数量后放回原位置
                    WriteOffObjectManager.setLogicWriteOffNumberNotAss(writeOffObject,
                        returnWriteOffNumber, planWriteOffObject.getWriteOffValues());
                    this.update(writeOffObject);
                }
                // Stops at the first head that does not fit whole, so later, smaller heads are
                // never considered.
                break;
            }
        }
        return writeOffQueue;
    }

    private IWriteOffQueue pollQueueAll() {
        // Moves every candidate in order, marking each complete.
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue(new ArrayList<BillSortConfig>(1),this.schemeContextConfig, null);
        while (this.size() > 0) {
            WriteOffObjectBase planWriteOffObject = this.poll();
            writeOffQueue.add(planWriteOffObject);
            planWriteOffObject.setWfComplete(true);
        }
        return writeOffQueue;
    }

    @Override
    public void sortByWhole() {
        // Boolean ordering puts non-whole objects before whole ones, and List.sort is stable, so
        // each group keeps its earlier order.
        candidates.sort(Comparator.comparing(WriteOffObjectBase::getWhole));
    }

    @Override
    public void lastWholeAdd(WriteOffObjectBase writeOffObjectBase) {
        // If the head has the same primary key, its stored quantity is merged into the new object
        // and the head dropped, e.g. head 5 plus new 3 gives one front object of 8; otherwise the
        // new object is simply put in front.
        WriteOffObjectBase queueWriteOffObject = this.peek();
        if (queueWriteOffObject != null) {
            if (queueWriteOffObject.getPkValue()
                .equals(writeOffObjectBase.getPkValue())) {
                BigDecimal countWriteOffNumber = writeOffObjectBase.getWriteOffNumber()
                    .add(queueWriteOffObject.getWriteOffNumber());
                writeOffObjectBase.setWriteOffNumber(countWriteOffNumber);
                this.poll();
            }
        }
        candidates.add(0, writeOffObjectBase);
    }

    @Override
    public void manualLastWholeQueue(boolean isMain) {
        // 主队列全部标记整单核销，子队列只标记最后一个
        int size = this.size();
        // Each pass takes the head and, because the list then holds size - 1 elements, index size
        // - 1 is the end; after size passes the order is unchanged and each object was visited
        // once, so i == size - 1 is the original last one.
        for (int i = 0; i < size; i++) {
            WriteOffObjectBase writeOffObject = candidates.poll();
            if (isMain || i == size - 1) {
                writeOffObject.setWhole(true);
            } else {
                writeOffObject.setWhole(false);
            }
            candidates.add(size - 1, writeOffObject);
        }
    }

    @Override
    public IWriteOffQueue deepClone() {
        // Copies the configs but clones each candidate, so the new queue's objects can change
        // without touching this queue's.
        IWriteOffQueue writeOffQueue = this.simpleClone();
        for (WriteOffObjectBase writeOffObjectBase : candidates) {
            writeOffQueue.add(writeOffObjectBase.clone());
        }
        return writeOffQueue;
    }

    @Override
    public IWriteOffQueue simpleClone() {
        // Same configs, no candidates.
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue(this.sortConfigs,
            this.schemeContextConfig, this.billConfig);
        return writeOffQueue;
    }

    @Override
    public String toString() {
        // Renders each candidate as alias#pk#stored quantity, joined by commas.
        List<String> strs = new ArrayList<>();
        for (WriteOffObjectBase wfObjectBase : candidates) {
            strs.add(String.format("%s#%s#%s",
                wfObjectBase.getWFBillEntityType().getAlias(), wfObjectBase.getPkValue(),
                wfObjectBase.getWriteOffNumber()));
        }
        return String.join(",", strs);
    }
}
