/**
 * Finds a shortest four-directional route between two tiles with A*, keeping inside the current
 * layer's rows and columns and stepping only onto tiles TileMap reports as walkable. findPath
 * seeds a 1-based min-heap open list with the start node. It then repeatedly moves the cheapest
 * node to the closed list and offers its four neighbours through updateOpenNode, isNotClosed and
 * addToOpen. Each node stores its parent as a closed-list index, so the route is rebuilt by
 * following those indices back from the target. The open and closed lists are fields shared by the
 * helpers and are nulled when findPath returns.
 */
final class PathFinder
{
  private int startX;
  private int startY;
  private int targetX;
  private int targetY;
  private int[][] openList;
  private int[][] closedList;
  private int[][] path;
  
  public final int[][] findPath(int fromX, int fromY, int toX, int toY)
  {
    this.startX = fromX;
    this.startY = fromY;
    this.targetX = toX;
    this.targetY = toY;
    this.path = new int[0][];
    this.openList = new int[2][];
    int estimate = heuristic(this.startX, this.startY);
    // The open list is a 1-based binary heap (slot 0 unused); each node is
    // {x, y, cost, estimate, parent index in the closed list, cost + estimate}.
    this.openList[0] = new int[0];
    this.openList[1] = new int[] { this.startX, this.startY, 0, estimate, 0, estimate };
    this.closedList = new int[0][];
    while (this.openList.length > 1)
    {
      // Pops the heap root. The root is appended to the closed list, the last heap entry replaces
      // it, and resizeArray drops the last slot.
      this.closedList = resizeArray(this.closedList, this.closedList.length, 1);
      this.closedList[(this.closedList.length - 1)] = this.openList[1];
      this.openList[1] = this.openList[(this.openList.length - 1)];
      this.openList = resizeArray(this.openList, this.openList.length - 1, -1);

      int node = 1;
      int lastIndex = this.openList.length - 1;
      // Sift-down on the total-cost field picks the smaller child, taking the right one on a tie,
      // and stops once the node is no larger than that child.
      while (true)
      {
        int left = node << 1;
        int right = left + 1;
        if (left > lastIndex)
          break;
        int child = right;
        if (right > lastIndex || this.openList[left][5] < this.openList[right][5])
          child = left;
        if (this.openList[node][5] <= this.openList[child][5])
          break;
        int[] temp1 = this.openList[node];
        this.openList[node] = this.openList[child];
        this.openList[child] = temp1;
        node = child;
      }
      int current = this.closedList.length - 1;
      if ((this.closedList[current][0] != this.targetX) ||
        (this.closedList[current][1] != this.targetY))
      {
        int[] loc = this.closedList[current];
        int locX = loc[0];
        int locY = loc[1];
        
        int x2 = locX;
        int y2 = locY - 1;
        // A neighbour is added only if it is in bounds, walkable, not already open and not closed.
        // updateOpenNode runs first, so an open neighbour can still get a cheaper parent here.
        if ((y2 >= 0) && 
          (isWalkable(x2, y2)) && 
          (updateOpenNode(x2, y2, current)) && 
          (isNotClosed(x2, y2)))
        {
          addToOpen(x2, y2, current);
        }

        x2 = locX;
        y2 = locY + 1;
        if ((y2 < TileMap.getInstance().getCurrentLayer().rows) && 
          (isWalkable(x2, y2)) && 
          (updateOpenNode(x2, y2, current)) && 
          (isNotClosed(x2, y2)))
        {
          addToOpen(x2, y2, current);
        }

        x2 = locX - 1;
        y2 = locY;
        if ((x2 >= 0) && 
          (isWalkable(x2, y2)) && 
          (updateOpenNode(x2, y2, current)) && 
          (isNotClosed(x2, y2)))
        {
          addToOpen(x2, y2, current);
        }

        x2 = locX + 1;
        y2 = locY;
        if ((x2 < TileMap.getInstance().getCurrentLayer().cols) && 
          (isWalkable(x2, y2)) && 
          (updateOpenNode(x2, y2, current)) && 
          (isNotClosed(x2, y2)))
        {
          addToOpen(x2, y2, current);
        }
      }
      else
      {
        // Each parent is prepended through an empty front slot, so the path runs from start to
        // target, both included. A start equal to the target yields a one-node path.
        this.path = resizeArray(this.path, 0, 1);
        int last = this.path.length - 1;
        this.path[last] = this.closedList[(this.closedList.length - 1)];
        while (this.path[0][2] != 0)
        {
          this.path = resizeArray(this.path, 0, 1);
          this.path[0] = this.closedList[this.path[1][4]];
        }
        this.startX = this.targetX;
        this.startY = this.targetY;

        break;
      }
    }
    this.openList = null;
    this.closedList = null;
    // pathActive is cleared only when no route was found.
    if (this.path.length == 0)
      GameCanvas.hero.pathActive = false;
    return this.path;
  }

  /**
   * Returns true when the given x and y are not in the open list. Otherwise it re-parents that
   * entry to the closed node at the third argument if that is cheaper, recomputes its total, sifts
   * it up and returns false.
   */
  private boolean updateOpenNode(int openIndex, int parentIndex, int targetIndex)
  {
    for (int index = this.openList.length - 1; index > 0; index--)
      if ((this.openList[index][0] == openIndex) && (this.openList[index][1] == parentIndex))
      {
        int cost = movementCost(openIndex, parentIndex, targetIndex);
        if (cost < this.openList[index][2])
        {
          this.openList[index][2] = cost;
          this.openList[index][4] = targetIndex;
          this.openList[index][5] = (this.openList[index][2] + this.openList[index][3]);
          siftUp(index);
        }
        return false;
      }
    return true;
  }

  private boolean isNotClosed(int openIndex, int parentIndex)
  {
    for (int index = this.closedList.length - 1; index >= 0; index--)
      if ((this.closedList[index][0] == openIndex) && (this.closedList[index][1] == parentIndex))
        return false;
    return true;
  }

  /**
   * TileMap takes row then column, so x and y are swapped here.
   */
  private static boolean isWalkable(int x, int y)
  {
    return TileMap.getInstance().isWalkableTile(y, x);
  }

  private void addToOpen(int openIndex, int parentIndex, int targetIndex)
  {
    this.openList = resizeArray(this.openList, this.openList.length, 1);
    int cost = movementCost(openIndex, parentIndex, targetIndex);
    int estimate = heuristic(openIndex, parentIndex);

    this.openList[(this.openList.length - 1)] = new int[] { openIndex, parentIndex, cost, estimate, 
      targetIndex, cost + estimate };
    siftUp(this.openList.length - 1);
  }

  private void siftUp(int index)
  {
    int current = index;
    while (current > 1)
    {
      int parent = current >> 1;
      if (this.openList[current][5] < this.openList[parent][5])
      {
        int[] swap = this.openList[current];
        this.openList[current] = this.openList[parent];
        this.openList[parent] = swap;
        current = parent;
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Adds 10 when the step shares the parent's column or row, otherwise 14. For example, parent
   * cost 30 at (4,4) gives 40 for neighbour (4,5).
   */
  private int movementCost(int targetIndex, int parentIndex, int nodeIndex)
  {
    int parentX = this.closedList[nodeIndex][0];
    int parentY = this.closedList[nodeIndex][1];
    int cost = this.closedList[nodeIndex][2];

    if ((parentX - targetIndex == 0) || (parentY - parentIndex == 0))
      cost += 10;
    else
      cost += 14;
    return cost;
  }

  /**
   * Manhattan distance scaled by 10 to match step costs: from (2,3) to a target at (5,1) it is 50.
   */
  private int heuristic(int openIndex, int parentIndex)
  {
    return Math.abs(this.targetX - openIndex) * 10 + Math.abs(this.targetY - parentIndex) * 10;
  }
  /**
   * A positive length2 inserts that many empty slots at index length1, and a negative one removes
   * -length2 entries there. For example, a length-4 array with (3, -1) keeps its first three
   * entries, and with (0, 1) it gains a null front slot.
   */
  private static int[][] resizeArray(int[][] source, int length1, int length2) {
    int[][] resized = new int[source.length + length2][];
    System.arraycopy(source, 0, resized, 0, length1);
    if (length2 > 0)
      System.arraycopy(source, length1, resized, length1 + length2, source.length - length1);
    else
      System.arraycopy(source, length1 - length2, resized, length1, 
        source.length + length2 - length1);
    return resized;
  }
}
