package unnamed;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import main.MainMidlet;

public final class GameCanvas extends GameScreen implements CommandListener {
	public static String version = "1.0";

	public static String buildSuffix = ".15";

	public static String channelCode = "cjsh";

	public static String channelTag = "";

    public String[][] textRows;

    public byte introStep;

    public byte menuSelection = -1;

    public static byte dialogMode;

    public static byte fadeFlag;

    public static int cursorIndex;

    public static String userId = null;

    public static String serverAddress = null;

    public static String accountInfo = null;

    public static String pendingUrl = null;

    public static String targetName = null;

	public static String userName = "";

    public static GameUtil resourceCache = new GameUtil();

    public String buildId = "b10451295";

    public String clientToken = "";

    public static String emptyText = "";

    public static String channelId = "ob";

    public static String channelTag2 = null;

    public static String serverSeed = "";

    public static String cacheKey = "";

    public static String keyBindingRecord = "key";

    public static String viewSettingKey = "set_view";

    public static String chatSettingKey = "set_chat";

    public static String gameSettingKey = "set_game";

    public static String platformName = "PHONE";

    public static String loginType = "mobile";

    public static Vector mainLog = new Vector();
    public static String bannerMessage;

    public byte[] sessionKey = new byte[5];

    public byte[] keyBuffer = new byte[5];

    public byte[] flags = new byte[8];
    public static String deviceId;
    public static byte loginType2;
	private int retryCount = 0;
	public static String sessionToken;

    public StringBuffer dataBuffer;

    public byte[] byteValues;
	private static int barY = 0;

    public String[] talkLines = null;

    public byte talkIndex = 0;

    public boolean hintShown = false;

    public static String platformId = Integer.toString(5);

    public Alert alert = new Alert(GameUtil.strings[194]);

    public final void showSkills(String xmlPath) {
        StringBuffer rowBuf;
        if (PacketHandler.getWorldState().tasks == null || PacketHandler.getWorldState().tasks.length == 0) {
            addLogEntry(GameUtil.strings[84], 5);
        	return;
        }

        rowBuf = new StringBuffer();
        String skillTable = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td><td><a type='rim' btn='lr' rim='r0'>$name</a></td><td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";

        int cnt = PacketHandler.getWorldState().tasks.length;
        for (int i = 0; i < cnt; ++i) {
            rowBuf.append("<tr>");
            if (i < PacketHandler.getWorldState().tasks.length) {
                Skill sp = PacketHandler.getWorldState().tasks[i];
                skillTable = Painter.replaceTag(skillTable, "$nm","sk:" + i);
                skillTable = Painter.replaceTag(skillTable, "$pic",""+ sp.damage);
                skillTable = Painter.replaceTag(skillTable, "$v",""+ sp.kind + ":" + sp.name + ":" + sp.skillId + ":" + sp.damage + ":" + sp.range);
                if(sp.cost==0){
                	skillTable = Painter.replaceTag(skillTable, "$menu","");
                }else{
                	if(sp.moveIndex==0){
                		skillTable = Painter.replaceTag(skillTable, "$menu","m:m1");
                	}else{
                		skillTable = Painter.replaceTag(skillTable, "$menu","m:m0");
                	}
                }
                skillTable = Painter.replaceTag(skillTable, "$name", "" + sp.range);
                skillTable = Painter.replaceTag(skillTable, "$level",""+ sp.level + GameUtil.strings[66]);
                skillTable = Painter.replaceTag(skillTable, "$sm","sk" + i + "a");
            } else {
                skillTable = Painter.replaceTag(skillTable, "$pic","11");
                skillTable = Painter.replaceTag(skillTable, "$v", "");
                skillTable = Painter.replaceTag(skillTable, "$name", GameUtil.strings[133]);
                skillTable = Painter.replaceTag(skillTable, "$level", GameUtil.strings[116]);
            }
            rowBuf.append(skillTable);
            rowBuf.append("</tr>");
            skillTable = "<td w='20'><a nm='$nm' pic='$pic' cmd='$menu' val='$v' type='cell'></a></td><td><a type='rim' btn='lr' rim='r0'>$name</a></td><td w='#3'><a type='rim' btn='lr' rim='r0'>$level</a></td>";
        }

        skillTable = "<tr><td><a nm='sillNum' num='$num'></a></td></tr>";
        rowBuf.append(Painter.replaceTag(skillTable, "$num", String.valueOf(cnt)));
        skillTable = GameUtil.readEncodedText(xmlPath);
        skillTable = Painter.replaceTag(skillTable, "$skills", rowBuf.toString());
        loadMarkup(Painter.toStream(skillTable));
    }

    private void fillSkillPage(byte code) {
        Vector nameList;
        int rowCount;
        StringBuffer sb;

        nameList = new Vector();
        switch (code) {
        	case 0:
        	case 1:
        		if(PacketHandler.getWorldState().tasks!=null){
        			rowCount = PacketHandler.getWorldState().tasks.length;
        			for (int i = 0; i < rowCount; i++) {
        				Skill skill;
        				skill = PacketHandler.getWorldState().tasks[i];
        				if (skill.level > 0 && skill.cost != 0) {
        					nameList.addElement(skill.name + ":" + skill.skillId + ":"+ skill.damage+":"+ skill.range);
        				}
        			}
        		}
                break;
        	case 2:
        		rowCount = GameUtil.keyMap.length;
        		for (int i = 0; i < rowCount; i++) {
        			nameList.addElement("2:" + GameUtil.keyMap[i][0] + ":"+ GameUtil.keyMap[i][1] + ":"+ GameUtil.keyMap[i][2]);
        		}
        		break;
        	default:
        		break;
        }

        if (code != -1) {
            sb = new StringBuffer();
            String skillTable = "<td><a nm='$nm' pic='11' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";
            if (code == 3) {
            	String item = "<td><a nm='$nm' pic='11' num='$num' cov='$pic' cmd='' val='$v1:$v2:$v3:$v4' type='cell' ot='ud()' oc='ope()'></a></td>";
				if (BagManager.bagRows.length % 8 == 0) {
            		if (BagManager.bagRows.length == 0) {
            			rowCount = 3;
            		} else {
            			rowCount = BagManager.bagRows.length / 8;
            		}
            	} else {
            		rowCount = (BagManager.bagRows.length / 8)+1;
            	}
            	for (int j = 0; j < rowCount; j++) {
            		sb.append("<tr>");
            		for (int k = 0; k < 8; k++) {
            			int x = j * 8 + k;
            			String cell;
            			if (x < BagManager.bagRows.length) {
            				if (BagManager.bagRows[x] != null) {
            					cell = Painter.replaceTag(item, "$nm","3:-1:" + BagManager.bagRows[x][4].toString()+":"+BagManager.bagRows[x][2].toString()+":"+BagManager.bagRows[x][8].toString()+":"+BagManager.bagRows[x][9].toString());
            					cell = Painter.replaceTag(cell, "$pic",BagManager.bagRows[x][4].toString());
            					cell = Painter.replaceTag(cell, "$num",BagManager.bagRows[x][0].toString());
            					cell = Painter.replaceTag(cell, "$v1",BagManager.bagRows[x][2].toString());
            					cell = Painter.replaceTag(cell, "$v2",BagManager.bagRows[x][2].toString());
            					cell = Painter.replaceTag(cell, "$v3",String.valueOf(x));
            					cell = Painter.replaceTag(cell, "$v4",BagManager.bagRows[x][5].toString());
            				} else {
            					cell = Painter.replaceTag(skillTable, "$pic",Integer.toString(10000));
            					cell = Painter.replaceTag(cell, "$v1","");
            					cell = Painter.replaceTag(cell, "$v2",""); 
            					cell = Painter.replaceTag(cell, "$num","0");
            				}
            			} else {
            				cell = Painter.replaceTag(item, "$pic",Integer.toString(10000));
            				cell = Painter.replaceTag(cell, "$v1","");
            				cell = Painter.replaceTag(cell, "$v2",""); 
            				cell = Painter.replaceTag(cell, "$num","0");
            			}
            			sb.append(cell);
            		}
            		sb.append("</tr>");
            	}
            } else {
            	if (nameList.size() % 8 == 0) {
            		if (nameList.size() == 0) {
            			rowCount = 3;
            		} else {
            			rowCount = nameList.size() / 8;
            		}
            	} else {
            		rowCount = (nameList.size() / 8)+1;
            	}
            	for (int j = 0; j < rowCount; j++) {
            		sb.append("<tr>");
            		Skill skill;
            		for (int k = 0; k < 8; k++) {
            			int x = j * 8 + k;
            			String item = null;
            			if (x < nameList.size()) {
            				String info = (String) nameList.elementAt(x);
            				String v = Painter.getField(info, 0);
            				String name = Painter.getField(info, 1);
            				if (v.equals("0")) {
            					skill = PacketHandler.getWorldState().findTask(name);
            					item = Painter.replaceTag(skillTable, "$nm", info);
            					item = Painter.replaceTag(item, "$pic",Integer.toString(skill.damage));
            					item = Painter.replaceTag(item, "$v1",skill.range);
           						item = Painter.replaceTag(item, "$v2",skill.kind);
            				} else if (v.equals("2")) {
           						item = Painter.replaceTag(skillTable, "$nm", info);
            					item = Painter.replaceTag(item, "$pic",GameUtil.keyMap[Short.parseShort(name)-50][1]);
            					item = Painter.replaceTag(item, "$v1",GameUtil.keyMap[Short.parseShort(name)-50][2]);
           						item = Painter.replaceTag(item, "$v2",GameUtil.keyMap[Short.parseShort(name)-50][3]);
            				}
            			} else {
            				item = Painter.replaceTag(skillTable, "$pic",Integer.toString(10000));
            				item = Painter.replaceTag(item, "$v1","");
            				item = Painter.replaceTag(item, "$v2","");
            			}
            			sb.append(item);
            		}

            		sb.append("</tr>");
            	}
            }

            skillTable = GameUtil.readEncodedText("/xml/skillKey.xml");
            skillTable = Painter.replaceTag(skillTable, "$fun", sb.toString());
            loadMarkup(Painter.toStream(skillTable));
        } else {
            loadXmlScreen("/xml/skillKey.xml");
            updateSkillSlots(PacketHandler.getWorldState().slotTable, null);
        }
    }

    public final void applySkillSlot(String skill) {
        Form2 item = ((GameScreen) this).findScreen("ssk");
        String pre = dataBuffer.toString();
        String newValue = Painter.setField(pre, 1,skill);
        Node focused = item.focusedItem;
        ((UiItem) focused).setCover(Integer.parseInt(Painter.getField(newValue, 2)));
        ((UiItem) focused).value = newValue;
        Form2.setActive(true);
    }

    private void parseKeySettings(StringBuffer xml) {
        try {
            String[] array;
            int i = 0;

            array = GameUtil.splitChars(xml.toString(), ',');
            for(; i < array.length; ++i) {
                byteValues[i] = Byte.parseByte(array[i]);
            }

            GameUtil.saveRecord(byteValues, keyBindingRecord);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        applyKeyMap();
    }

    private void updateSkillSlots(String[][] keyID, String skill) {
    	GroupNode screen;
    	UiItem item = (UiItem)(screen = ((GameScreen) this).findScreen("ssk")).findByName("temp");
    	if (skill != null) {
    		item.value = skill;
    	} else {
    		item.value = "0";
    	}

    	if (screen != null) {
    		for(int i = 0; i < keyID.length; ++i) {
    		    int len = keyID[i].length;
    		    for(int ty = 0; ty < len; ++ty) {
    		    	UiItem group = (UiItem)screen.findByName((ty + i * len) + ":a");
    		    	String value = keyID[i][ty];
    		    	String kind = Painter.getField(value, 0);
    		    	String name = Painter.getField(value, 1);
    		    	String icon = Painter.getField(value, 2);
    		    	if (group != null && !kind.equals("-1")) {
    					group.value = value;
    					if(kind.equals("0") || kind.equals("1") || kind.equals("3")){
    						group.setCover(Short.parseShort(icon));
    					}else if(kind.equals("2")){
        					group.setCover(Integer.parseInt(GameUtil.keyMap[Short.parseShort(name)-50][1]));
    						name = "temp="+GameUtil.keyMap[Short.parseShort(name)-50][1];
    					}
    		    	}
    		    }
    		}
    	}

    }

    private static void saveSkillData(StringBuffer data) {
    	try {
			data.toString();
			serverSeed = null;
			serverSeed = Long.toString(PacketHandler.getWorldState().mode);
			String[] szValue = GameUtil.splitChars(data.toString(), ',');
			for (int i = 0; i < PacketHandler.getWorldState().slotTable.length; i++) {
				int length = PacketHandler.getWorldState().slotTable[i].length;
				for (int j = 0; j < length; j++) {
					PacketHandler.getWorldState().slotTable[i][j] = szValue[j + i * length];
				}
			}
			byte[] value = data.toString().getBytes("UTF-8");
			GameUtil.saveRecord(value, serverSeed);
			PacketHandler.getWorldState().resetCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private static void saveSkillDataJoined(StringBuffer data) {
    	try {
			serverSeed = null;
			serverSeed = Long.toString(PacketHandler.getWorldState().mode);
			String[] szValue = GameUtil.splitChars(data.toString(), ',');
			for (int i = 0; i < PacketHandler.getWorldState().slotTable.length; i++) {
				int length = PacketHandler.getWorldState().slotTable[i].length;
				for (int j = 0; j < length; j++) {
					PacketHandler.getWorldState().slotTable[i][j] = szValue[j + i * length];
				}
			}
			String result = GameUtil.joinStrings(szValue, ',');
			byte[] value = result.getBytes("UTF-8");
			GameUtil.saveRecord(value, serverSeed);
			PacketHandler.getWorldState().resetCooldowns();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public final void saveSkillTable() {
		StringBuffer data = new StringBuffer();
		for (int j = 0; j < PacketHandler.getWorldState().slotTable.length; j++) {
			for (int i = 0; i < PacketHandler.getWorldState().slotTable[j].length; i++) {
				data.append(PacketHandler.getWorldState().slotTable[j][i]);
				data.append(",");
			}
		}
		data.deleteCharAt(data.length() - 1);
		saveSkillDataJoined(data);
    }

    public final void onSkillAction() {
        if (PacketHandler.getWorldState().hasMembers()) {
        	String filePath = PacketHandler.getWorldState().buildTeamXml();
        	loadMarkup(Painter.toStream(filePath));
        } else {
        	showMessage(GameUtil.strings[165]);
        }
    }

    private void loadSettings() {
        byte[] flags = null;

        if ((flags = GameUtil.loadRecord(viewSettingKey)) != null) {
            System.arraycopy(flags, 0, sessionKey, 0, flags.length);
        }

        Unit.altFrameA = sessionKey[0];
        Unit.altFrameB = sessionKey[1];
        if ((flags = GameUtil.loadRecord(chatSettingKey)) != null) {
            System.arraycopy(flags, 0, keyBuffer, 0, keyBuffer.length);
        }

        flags = new byte[this.flags.length];
        if (GameUtil.loadRecord(gameSettingKey) == null) {
            this.flags[0] = 1;
        } else {
            if (GameUtil.loadRecord(gameSettingKey).length < this.flags.length) {
                for (int i = 0; i < this.flags.length; ++i) {
                    if (i <= GameUtil.loadRecord(gameSettingKey).length - 1) {
                        flags[i] = (GameUtil.loadRecord(gameSettingKey))[i];
                    } else {
                        flags[i] = 0;
                    }
                }
            } else {
                flags = GameUtil.loadRecord(gameSettingKey);
            }
            System.arraycopy(flags, 0, this.flags, 0, this.flags.length);
        }
        if (loginType2 == 1) {
            if(hintShown){
            	this.flags[0] = 0;
            }else{
            	this.flags[0] = 1;
            }
        }else{
            this.hintShown = (this.flags[0] == 0);
        }
    }
    public final void drawUnitStatus(Graphics g, Unit s, int x, int y,int hpW) {
    	if(s==null) return;
    	s.clampBounds();
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    	AnimationTable.drawUnit(g, s, x, y);
		if(s.isActive){
			resourceCache.drawIcon(g, 335, x, y-5,0);
		}
    	if(((Actor)s).actorType==0&&PacketHandler.getWorldState().lastTimer==s.mode){
    		resourceCache.drawIcon(g, 332, x+20, y+16,0);
    	}
    	resourceCache.drawNumber(g, s.spareShort,x+20+5,y+16);
    	if(((Actor)s).actorType==100){
    		barY = y+16+10;
    	}
    	int lifeW = s.targetY*hpW/s.targetX;
    	// 乘积可能溢出时直接画满
    	if(s.targetY>power(2, 31)/hpW){
    		lifeW = hpW;
    	}
    	if(lifeW==0&&s.targetY>0){
    		lifeW = 2;
    	}
    	//画血条
    	Painter.barFrame.draw(g, x+20, y, 0, 0);
    	if(lifeW>=0){
    		g.setColor(0x0);
    		if(((Actor)s).actorType==100){
    			g.fillRect(x+20+16+lifeW, y+2,hpW-lifeW, 5);
    		}else{
    			g.fillRect(x+20+16+lifeW, y+2,hpW-lifeW, 5);
    		}
    	}
    	int manaW = s.pathY*hpW/s.pathX;
    	if(manaW==0&&s.targetY>0){
    		manaW = 2;
    	}
    	if (s.getFacing() == 0) {
            g.setColor(255);
        } else if (s.getFacing() == 1) {
            g.setColor(7753495);
        } else if (s.getFacing() == 2) {
            g.setColor(16711680);
        }
    	if(manaW>=0){
    		g.setColor(0x0);
    		if(((Actor)s).actorType==100){
    			g.fillRect(x+20+16+manaW, y+9,hpW-manaW, 5);
    		}else{
    			g.fillRect(x+20+16+manaW, y+9,hpW-manaW, 5);
    		}
    		
    	}
    	
    	int num = s.slotPower.length;
    	for (int i = 0; i < num; i++) {
    		if(s.slotPower[i]!=0){
    			int topSDY = 20;
    			if(((Actor)s).actorType==100){
    				topSDY = 25;
    			}
    			int _y = y;
    			if(_y>10){
    				_y = y-20;
    				topSDY = 0;
    			}
    			resourceCache.drawIcon(g, (int) s.slotPower[i], x + i%5*10, _y+topSDY+i/5*10, 0);
    			if(s.slotExtra[i]>5){
    				int sum = 5;
    				int s_ = s.slotExtra[i]/sum;
    				long sd = -s.slotTime[i]+GameScreen.clockTime;
    				int rate = (int)(sd/s_);
    				if(rate>sum){
    					rate = sum;
    				}
    				if(sd>0&&rate==0){
    					rate = 1;
    				}
    				int color = g.getColor();
    				g.setColor(0x3aa0);
    				for(int ra = 0;ra<rate;ra++){
        				g.drawLine(x + i%5*10, _y+topSDY+i/5*10+ra*2, x + i%5*10+9, _y+topSDY+i/5*10+ra*2);
    				}
    				g.setColor(color);
    			}
    			if(s.slotCount[i]>1){
    				resourceCache.drawNumber(g, s.slotCount[i],x + i%5*10, _y+topSDY+i/5*10);
    			}
    		}
		}
    	
    }
    public static void drawFramedBox(Graphics g, int x, int y, int w, int h,String txt, String border1, String border2) {
        g.setColor(920069);
        g.drawRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(x, y, w, h);
        resourceCache.drawFrame(g, x, y, w, h,txt, border1, border2);
    }
    private final void tickHeartbeat() {
    	retryCount++;
        if (retryCount>=250) {
        	sendPacket(16777224,Long.toString(GameScreen.clockTime));
        	new StringBuffer().append("发送在线消息:").append(retryCount).toString();
        	retryCount = 0;
        }
    }
    public final void sendPacket(int type, String text) {
    	DataReader w = new DataReader();
    	w.setType(type);
		if(text==null){
			switch (type) {
			case 16777216:
				w.writeString(version);
				if(loginType2==6){
					w.writeString(MainMidlet.getUid());
					w.writeString("");
				} else if (loginType2 == 7){
					w.writeString(userId);
					w.writeString(TextEncoder.encode(userName));
				} else {
					w.writeString(userId);
					w.writeString(userName);
				}
				w.writeString("Z00600000000NJ02"+channelId);
				w.writeString(sessionToken);
				w.writeString(platformId);
				w.writeString(emptyText);
				w.writeString(buildId);
				w.writeString(clientToken);	
				w.writeString(channelTag);
				String tmp = deviceId;
				if(tmp==null){
					tmp = "";
				}
				w.writeString(tmp);
				w.writeString(buildSuffix);		
				w.writeByte(menuSelection);
				break;
			case 16777219:
				w.writeByte(introStep);
				break;
			case 33554433:
				w.writeInt(PacketHandler.getLocalActor().roleId);
				break;
			case 301989890:
				{
					int length = keyBuffer.length;
					for (int i = 0; i < length; i++) {
						w.writeByte(keyBuffer[i]);
					}
					break;
				}
			case 603979795:
				w.writeString(buildId);
				w.writeString(clientToken);
				w.writeString(ClientInfo.tag);
				break;
			default:
				break;
			}
		}else{
			w.writeString(text);
		}
        PacketHandler.send(w.toBytes());
        w.close();
    }
    
    /**
     * 显示下一句对话
     */
    public final void showNextTalk() {
    	((GameScreen) this).setScreen((Form2) null);
    	if(talkIndex>=talkLines.length){
    		return;
    	}
    	loadXmlScreen("/xml/talk.xml");
    	Form2 f = super.screen;
    	Node txt = f.findByName("tals");
		if (txt != null) {
			((GraphicItem) txt).setText(talkLines[talkIndex]);
		}
		talkIndex++;
    }
    public final void applySettings() {
        GroupNode node = ChatMessage.settingsForm.getGroup("set");

        for (int i = 0; i < keyBuffer.length; i++) {
            ((ChoiceItem) node.findByName(Integer.toString(i + 4))).setLabel(keyBuffer[i] == 1 ? GameUtil.strings[302] : GameUtil.strings[303]);
            ((ChoiceItem) node.findByName(Integer.toString(i + 4))).setValue(keyBuffer[i] == 1 ? "1" : "0");
        }

        ((GameScreen) this).setScreen(ChatMessage.settingsForm);
        ((GameScreen) this).setPaused(true);
        ((GameScreen) this).resetKeys();
    }

    private void refreshChart() {
    	GroupNode viewRoot;
        if (((GameScreen) this).getActiveScreen() != null
                && (viewRoot = ((GameScreen) this).getActiveScreen().findGroup("bar")) != null) {
            Node armor;
            if ((armor = viewRoot.findByName("prichart")) != null
                    && armor instanceof Host) {
                InputStream s = Painter.toStream(ChatMessage.chartXml);
                Node node = Node.parse(s, this,
                        this);

                if (((GroupNode) (Host) armor).childCount > 9) {
                    ((Host) armor).trimTo(9);
                }

                ((Host) armor).insert(node, 0);
            }
        }
    }

    private void showAlert(String message, Displayable next) {
        alert.setString(message);
        alert.setTimeout(2000);
        ((MainMidlet) super.midlet).display.setCurrent(alert, next);
    }
}
