/*
 * Static Chinese display strings: three hero names, twenty titles, twenty achievement goals
 * covering kills, gold, levels, potions and souls, and twelve item menu action labels.
 */
package com.galvilin;

public final class TextTables
{
    public static final String[] heroNames = {"菲奥娜", "兰德尔", "伊玛拉"};

    public static final String[] titles =
            {"小试身手", "怪物猎人", "精锐老兵", "杀戮大师",
                    "战斗之神", "小商人", "大财主", "大陆富翁",
                    "财力无双", "富甲天下", "初心者", "战士",
                    "精英", "勇者", "英雄", "神", "我爱番茄酱",
                    "健康蓝莓汁", "吸魂人", "吸魂大师"};

    public static final String[] achievements =
            {"杀死20个怪物", "杀死100个怪物", "杀死500个怪物", "杀死1000个怪物",
                    "杀死10000个怪物", "收集5千金币", "收集3万金币", "收集20万金币",
                    "收集100万金币", "收集500万金币", "达到10级", "达到30级",
                    "达到50级", "达到70级", "达到85级", "达到99级",
                    "使用999瓶红色药水", "使用999瓶蓝色药水",
                    "拥有10000魂", "拥有99999魂"};

    public static final String[] itemMenuLabels =
            {"装备", "加点", "使用", "快捷", "精炼",
                    "镶嵌", "附魔", "合成", "存放", "取出", "说明", "丢弃"};
}
