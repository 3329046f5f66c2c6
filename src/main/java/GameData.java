/*
 * Holds the game's static data tables and the player's inventory. loadAll must run before any
 * lookup: it fills the tables from bundled resources. Lookups then search a data table for the id
 * in column 0 and return that row, or the string row at the same index. Inventory is five
 * fixed-size arrays of {id, count} rows; getStockTable chooses the array from the id's digits, and
 * the add, remove and count methods all go through it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameData
{	
	public GameData()
	{
	}
	
	public static int money = 0;
	
	public static int maxMoney = 99999;
	public static short skillData[][];
	private static String skillStrings[][];
	public static short roleData[];
	public static short teamData[][];
	public static short enemyData[][];
	private static String itemStrings[][];
	private static short itemData[][];
	private static String equipStrings[][];
	private static short equipData[][];
	public static short dropData[][];
	/**
	 * A row with id 0 is empty; filled rows stay contiguous from the top, because addItem stops at
	 * the first empty row and removeItem shifts later rows up.
	 */
	public static short itemStock[][] = new short[20][2]; 
	public static short weaponStock[][] = new short[28][2]; 
	public static short armorStock[][] = new short[20][2]; 
	public static short accessoryStock[][] = new short[20][2]; 
	public static short specialItemStock[][] = new short[20][2]; 
	
	static
	{
		short[] roleAttriData = {0, 0, 0, 0, 0};
	}
	
	/**
	 * Expects a big-endian short row count, then a short column count, then row×col shorts in row
	 * order. On an IOException the trace is printed; the result is null if the header failed, or
	 * else a partly filled table.
	 */
	private static short[][] loadShortTable(String path) 
	{ 
		short table[][] = null;
		try 
		{
			InputStream io = new Object().getClass().getResourceAsStream(path); 
			DataInputStream in = new DataInputStream(io); 
			short row = in.readShort();	
			short col = in.readShort();	
			table = new short[row][col];			
			new StringBuffer().append("ExcleName===>").append(path).toString();
			new StringBuffer().append("row====>").append(row).append("  col====>").append(col).toString();
			for (int i = 0; i < row; i ++)
			{
				for(int j = 0; j < col; j++)
				{
					table[i][j] = in.readShort();
					new StringBuffer().append("**").append(table[i][j]).toString();
				}	
			}	
			in.close();
		} 
		catch (IOException e) 	
		{ 		
			e.printStackTrace(); 	
		}
		
		return table;
	}
	
	/**
	 * Same layout as loadShortTable, with each cell read by readUTF as a length-prefixed modified
	 * UTF-8 string.
	 */
	private static String[][] loadStringTable(String path) 
	{ 
		String table[][] = null;
		try 
		{
			InputStream io = new Object().getClass().getResourceAsStream(path); 
			DataInputStream in = new DataInputStream(io); 
			short row = in.readShort();	
			short col = in.readShort();	
			table = new String[row][col];			
			new StringBuffer().append("ExcleName===>").append(path).toString();
			new StringBuffer().append("row====>").append(row).append("  col====>").append(col).toString();
			for (int i = 0; i < row; i ++)
			{
				for(int j = 0; j < col; j++)
				{
					table[i][j] = in.readUTF();
					new StringBuffer().append("**").append(table[i][j]).toString();
				}	
			}	
			in.close();
		} 
		catch (IOException e) 	
		{ 		
			e.printStackTrace(); 	
		}
		
		return table;
	}
	
	public static void loadAll() 
	{ 
		skillData = loadShortTable("/roledata/skillData.dat");
		skillStrings = loadStringTable("/roledata/skillString.dat");		
		itemData = loadShortTable("/roledata/daojuDate.dat");
		itemStrings = loadStringTable("/roledata/daojuString.dat");
		enemyData = loadShortTable("/roledata/enemyPro.dat");
		// Only the first row of the role table is kept.
		roleData = loadShortTable("/roledata/rolePro.dat")[0];		
		teamData = loadShortTable("/roledata/teamPro.dat");		
		equipData = loadShortTable("/roledata/zhuangbeiDate.dat");	
		equipStrings = loadStringTable("/roledata/zhuangbeiString.dat");
		dropData = loadShortTable("/roledata/diaobao.dat");
	}
	private static GameData instance = null;

    /**
     * Lazily creates one shared instance; it holds no state, because the stock it edits is static.
     */
    public static GameData getInstance()
    {
        if (instance == null)
        {
            instance = new GameData();
        }

        return instance;
    }
    
    public static void clearInventory() 
	{ 		
    	for(int j = 0; j < itemStock.length; j++)
    	{
    		itemStock[j][0] = 0;
    		itemStock[j][1] = 0;
    	}  	
    	
    	for(int j = 0; j < weaponStock.length; j++)
    	{
    		weaponStock[j][0] = 0;
    		weaponStock[j][1] = 0;
    	}
    	
    	for(int j = 0; j < armorStock.length; j++)
    	{
    		armorStock[j][0] = 0;
    		armorStock[j][1] = 0;
    	}
    	
    	for(int j = 0; j < accessoryStock.length; j++)
    	{
    		accessoryStock[j][0] = 0;
    		accessoryStock[j][1] = 0;
    	}
    	
    	for(int j = 0; j < specialItemStock.length; j++)
    	{
    		specialItemStock[j][0] = 0;
    		specialItemStock[j][1] = 0;
    	}
	}
    
	/**
	 * The thousands digit picks the table: 4 searches item data, and 2 and 3 search equipment
	 * data, so id 3012 (3012 / 1000 = 3) is an equipment lookup. Other categories and unmatched
	 * ids give null.
	 */
	public static String[] getItemStrings(short id) 
	{ 		
    	//得到道具、装备的详细说明信息String 
		switch(id / 1000)
		{
		case 4:
			for(int j = 0; j < itemData.length; j++)	
			{
				if(itemData[j][0] == id)
				{
					return itemStrings[j];
				}
			}
		break;
		case 2:
		case 3:
			for(int j = 0; j < equipData.length; j++)	
			{
				if(equipData[j][0] == id)
				{
					return equipStrings[j];
				}
			}
		break;		
		default:
			break;
		}
		return null;
	}
	
	 public static short[] getItemRow(short id)  
	 { 	
			//得到道具或装备建立信息的行值 	
			switch(id / 1000)		
			{		
				case 4: //道具		
					for(int j = 0; j < itemData.length; j++)	
						{	
							if(itemData[j][0] == id)	
							{	
								return itemData[j];	
							}	
						}									  
					return null;		
					
				case 2:		
				case 3: //装备		
					for(int j = 0; j < equipData.length; j++)	
					{	
						if(equipData[j][0] == id)	
						{	
							return equipData[j];	
						}	
					}									  
					return null;		
				default:		
					break;		
			}		
					return null;
	 }
	 
	/**
	 * Ids 2000–2099 go to armorStock and other 2xxx ids to accessoryStock, 3xxx to weaponStock,
	 * 43xx to specialItemStock and other 4xxx to itemStock. For example, 4305 gives 4 and then 43,
	 * so it is a special item. Other ids give null.
	 */
	private static short[][] getStockTable(short id) 
	{		
		short[][] buffs;
		switch(id / 1000)			
		{			
			case 2:
				if(id / 100 == 20)
					buffs = armorStock;
				else
					buffs = accessoryStock;
				break;
				
			case 3: //装备			
				buffs = weaponStock;
				break;
				
			case 4: //道具	
				if(id / 100 == 43)
				{
					buffs = specialItemStock;
				} else
				{
					buffs = itemStock;
				}				
				break;
				
			default:						
				buffs = null;
				break;			
		}		
				return buffs;
	 }
	
	/**
	 * Adds to the row that holds the id, capping the count at 99 (95 + 10 stores 99). Otherwise it
	 * fills the first empty row with the value, uncapped. If every row is taken by other ids,
	 * nothing changes.
	 */
	public final void addItem(short id, short value)
	{
		short[][] buffs = getStockTable(id);
		
		for(int j = 0; j < buffs.length; j++)	
		{	
			if(buffs[j][0] == id)
			{
				buffs[j][1] += value;
				if(buffs[j][1] > 99)
				{
					buffs[j][1] = 99;
				}
				break;
			} else if (buffs[j][0] == 0)
			{
				buffs[j][0] = id;
				buffs[j][1] = value;
				break;
			}
		} 
	}
	
	/**
	 * Subtracts from the row that holds the id; an absent id changes nothing. When the count falls
	 * to zero or below, each later row moves up one place and the last row is cleared, so the
	 * array has no gaps.
	 */
	public final void removeItem(short id, short value)
	{
		short[][] buffs = getStockTable(id);
		int index = -1;		
		for(int j = 0; j < buffs.length; j++)	
		{	
			if(buffs[j][0] == id)
			{
				buffs[j][1] -= value;
				if(buffs[j][1] <= 0)
				{
					index = j;
				}
				break;
			}
		} 
		
		if(index != -1)
		{
			for(int j = index; j < buffs.length; j++)	
			{	
				if(j + 1 >= buffs.length)
				{
					buffs[j][0] = 0;
					buffs[j][1] = 0;
					break;
				} else
				{
					buffs[j][0] = buffs[j + 1][0];
					buffs[j][1] = buffs[j + 1][1];
				}
			}
		}
	}
	
	public static short getItemCount(short id)
	{
		short[][] buffs = getStockTable(id);
		for(int j = 0; j < buffs.length; j++)	
		{	
			if(buffs[j][0] == id)	
				return buffs[j][1];
		} 
		
		return 0;
	}
	
	/**
	 * Counts rows with a positive id, which in a gap-free stock array is the number of distinct
	 * items held.
	 */
	public static int countItems(short[][] buffs)
	{	
		int count = 0;
		for(int j = 0; j < buffs.length; j++)	
		{	
			if(buffs[j][0] > 0)	
				count++;
		} 
		return count;
	}
	 
	 /**
	  * Only ids below 20 are searched; other or unmatched ids fall back to the first string row
	  * instead of null.
	  */
	 public static String[] getSkillStrings(short id) 
	 { 
		 if(id < 20) //技能 
		 {										
			 for(int j = 0; j < skillData.length; j++)	
			 {	
				if(skillData[j][0] == id)	
				{	
					return skillStrings[j];	
				}	
			 } 
		 }
		 return skillStrings[0];
		 
	}
		 
	public static short[] getSkillRow(short id)  
	 { 					
		 //得到技能建立信息的行值 
		 if(id < 20) //技能 
		 {						
			 for(int j = 0; j < skillData.length; j++)	
			 {	
				if(skillData[j][0] == id)	
				{	
					return skillData[j];	
				}	
			 } 
		 }
		 return skillData[0];
	 }
}
